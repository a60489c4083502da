package games.baobab.boomboom;

import android.content.Intent;
import android.net.Uri;

import games.baobab.xapi.unity.Xapi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 起動例：Unity の代わりにディープリンクで MainActivity を起動し、Xapi を呼んで結果を表示する。 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() {
		// setup() drives the activity through create, start and resume, so Xapi.init has run
		// before any export is called.
		Robolectric.buildActivity( MainActivity.class, new Intent( Intent.ACTION_VIEW, Uri.parse( "boomboom://invite?code=42" ) ) ).setup();
		System.out.println( "deep link: " + Xapi.export_getDeepLinkParams() );
		System.out.println( "push key: " + Xapi.export_getPushKey() );
		Xapi.export_CopyClipboard( "code 42", "copied" );
		// Reads back the toast that the copy call just raised with the text "copied".
		System.out.println( "toast: " + ShadowToast.getTextOfLatestToast() );
		System.out.println( "web view id: " + Xapi.export_displayWebView( 0, 0, 320, 240 ) );
		System.out.println( "log server: \"" + Xapi.export_readLogServerIP( "log_server.txt" ) + "\"" );
	}
}
