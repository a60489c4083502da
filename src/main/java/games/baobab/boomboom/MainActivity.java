/*
 * Shows the Unity player as the whole screen and passes the activity's start, new-intent and
 * activity-result events to Xapi, which it initialises once the player exists.
 */
package games.baobab.boomboom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import games.baobab.xapi.unity.Xapi;

/** メイン Activity。Unity のプレイヤーを表示し、各種イベントを Xapi に渡す。 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The player is created before Xapi.init, so UnityPlayer.currentActivity already points at
		// this activity when Xapi starts.
		setContentView( new UnityPlayer( this ) );
		Xapi.init( this );
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		// Stored so that later getIntent() calls see this intent rather than the one that launched
		// the activity.
		setIntent( intent );
		Xapi.onNewIntent( intent );
	}

	@Override
	protected void onStart() {
		super.onStart();
		Xapi.onStartActivity();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		Xapi.handleActivityResult( requestCode, resultCode, data );
	}
}
