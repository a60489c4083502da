/*
 * Keeps the install referrer from the install broadcast in Xapi's static field.
 */
package games.baobab.boomboom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.baobab.xapi.unity.Xapi;

/** インストール時の Referrer を受け取り、Xapi に保持する。 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		String referrer = intent.getStringExtra( "referrer" );
		// A broadcast without this extra leaves any earlier referrer in place.
		if ( referrer != null ) {
			Xapi.mInstallReferrer = referrer;
		}
	}
}
