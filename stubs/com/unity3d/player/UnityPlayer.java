// Stand-in for the Unity engine's player (not the engine): a plain view for MainActivity to show,
// the activity that made it, and UnitySendMessage, which only logs what the game's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer( Activity activity ) {
		super( activity );
		currentActivity = activity;
	}

	public static void UnitySendMessage( String object, String method, String message ) {
		Log.i( "Unity", object + "." + method + "(" + message + ")" );
	}
}
