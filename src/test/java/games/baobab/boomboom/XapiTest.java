/*
 * Tests the Xapi bridge by launching MainActivity under Robolectric and calling Xapi's static
 * exports as the game's scripts would, then inspecting shadowed services, started intents, views
 * and logs. launch() records the live activity for later lookups, and launchAndStart also returns
 * the intent a call started. Messages to the game are checked through the "Unity" log tag.
 */
package games.baobab.boomboom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import games.baobab.xapi.unity.Xapi;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Unity のスクリプトと同じように、起動した MainActivity 上で Xapi を呼ぶ。 */
@RunWith(RobolectricTestRunner.class)
public class XapiTest {
	private MainActivity activity;

	/**
	 * Xapi keeps these in static fields, which outlive one test, so a push or referrer from one
	 * test would otherwise show up in the next.
	 */
	@Before
	public void reset() {
		Xapi.mGcmReqCode = 0;
		Xapi.mGcmParam = "";
		Xapi.mInstallReferrer = "";
	}

	/**
	 * The returned controller lets a test deliver further intents through onNewIntent.
	 */
	private ActivityController<MainActivity> launch( Intent intent ) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class, intent ).setup();
		activity = controller.get();
		return controller;
	}

	private void launch() {
		launch( new Intent( Intent.ACTION_MAIN ) );
	}

	/**
	 * Returns the oldest started intent not yet read, or null if the call started none.
	 */
	private Intent launchAndStart( Runnable call ) {
		launch();
		call.run();
		return shadowOf( activity ).getNextStartedActivity();
	}

	/**
	 * Matches the whole message exactly, so a log line with extra text does not count.
	 */
	private boolean logged( String tag, String message ) {
		return ShadowLog.getLogsForTag( tag ).stream().anyMatch( log -> log.msg.equals( message ) );
	}

	@Test
	public void startShowsPlayerAndInitsXapi() {
		launch();
		assertSame( activity, Xapi.mMainActivity );
		assertSame( activity, UnityPlayer.currentActivity );
		ViewGroup content = activity.findViewById( android.R.id.content );
		assertTrue( content.getChildAt( 0 ) instanceof UnityPlayer );
	}

	@Test
	public void deepLinkAtLaunchAndWhileRunning() {
		ActivityController<MainActivity> controller = launch( new Intent( Intent.ACTION_VIEW, Uri.parse( "boomboom://open?a=1" ) ) );
		Intent link = new Intent( Intent.ACTION_VIEW, Uri.parse( "boomboom://open?a=1" ) ).addCategory( Intent.CATEGORY_BROWSABLE );
		// Resolving a browsable boomboom link checks that the manifest routes such links to
		// MainActivity.
		assertEquals( MainActivity.class.getName(), activity.getPackageManager().resolveActivity( link, 0 ).activityInfo.name );
		assertEquals( "boomboom://open?a=1", Xapi.export_getDeepLinkParams() );
		// Goes through onNewIntent, so the second link must replace the first and also be sent as
		// GlobalScriptManager.onGetDeepLink, which the player logs under "Unity".
		controller.newIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( "boomboom://open?a=2" ) ) );
		assertEquals( "boomboom://open?a=2", Xapi.export_getDeepLinkParams() );
		assertTrue( logged( "Unity", "GlobalScriptManager.onGetDeepLink(boomboom://open?a=2)" ) );
	}

	@Test
	public void alarmPostsNotificationAndCancelLeavesNone() {
		launch();
		ShadowAlarmManager alarms = shadowOf( activity.getSystemService( AlarmManager.class ) );
		// Read before scheduling, so with a 60000 ms delay the alarm must be due at exactly start
		// + 60000 on the elapsed-realtime clock.
		long start = SystemClock.elapsedRealtime();
		Xapi.export_setAlarm( 7, "title", "text", 60000, true );
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals( start + 60000, alarm.triggerAtTime );
		alarms.fireAlarm( alarm );
		// Firing only queues the broadcast; idling the main looper delivers it to
		// LocalBroadcastReceiver, which posts notification 7.
		shadowOf( Looper.getMainLooper() ).idle();
		Notification notification = shadowOf( activity.getSystemService( NotificationManager.class ) ).getNotification( 7 );
		assertEquals( "title", notification.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "text", notification.extras.getString( Notification.EXTRA_TEXT ) );
		int icon = activity.getResources().getIdentifier( "app_icon", "drawable", activity.getPackageName() );
		assertNotEquals( 0, icon );
		assertEquals( icon, notification.icon );
		assertArrayEquals( new long[] { 0, 500 }, notification.vibrate );
		assertEquals( MainActivity.class.getName(), shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );
		Xapi.export_setAlarm( 8, "title", "text", 60000, false );
		Xapi.export_cancelAlarm( 8 );
		// Alarm 7 left the schedule when it fired, so null here shows that cancelling id 8 removed
		// the only alarm left.
		assertNull( alarms.peekNextScheduledAlarm() );
	}

	@Test
	public void clipboardToastOnlyWithTextAndHideCancelsIt() {
		launch();
		// An empty message still copies the text but raises no toast.
		Xapi.export_CopyClipboard( "abc", "" );
		assertEquals( 0, ShadowToast.shownToastCount() );
		ClipboardManager clipboard = activity.getSystemService( ClipboardManager.class );
		assertEquals( "abc", clipboard.getPrimaryClip().getItemAt( 0 ).getText().toString() );
		Xapi.export_CopyClipboard( "def", "copied" );
		assertEquals( "copied", ShadowToast.getTextOfLatestToast() );
		Xapi.export_CopyClipboardHide();
		assertTrue( shadowOf( ShadowToast.getLatestToast() ).isCancelled() );
	}

	@Test
	public void pushKeyIsServiceTokenAndRegIdIsKept() {
		launch();
		// getInstance returns one shared instance, so its token is stable and must match what Xapi
		// reports.
		assertEquals( FirebaseInstanceId.getInstance().getToken(), Xapi.export_getPushKey() );
		Xapi.onGCMNotifyPushRegId( "reg" );
		assertEquals( "reg", Xapi.mGcmRegID );
	}

	@Test
	public void pushThatOpenedAppIsKeptUntilAnotherPush() {
		ActivityController<MainActivity> controller = launch( new Intent( Intent.ACTION_MAIN ).putExtra( "requestCode", 3 ).putExtra( "param-key", "p" ) );
		assertEquals( 3, Xapi.export_getGCMRequestCode() );
		// Push 4 with "q" replaces the launch push; the plain intent after it carries neither
		// extra and must leave 4 and "q" in place.
		controller.newIntent( new Intent( Intent.ACTION_MAIN ).putExtra( "requestCode", 4 ).putExtra( "param-key", "q" ) );
		controller.newIntent( new Intent( Intent.ACTION_MAIN ) );
		assertEquals( 4, Xapi.export_getGCMRequestCode() );
		assertEquals( "q", Xapi.export_getGCMParam() );
	}

	@Test
	public void installReferrerFromBroadcastIsLoggedAtInit() {
		Intent install = new Intent( "com.android.vending.INSTALL_REFERRER" ).putExtra( "referrer", "utm_source=x" );
		// Sent before any activity exists, so only the receiver can set the referrer; the later
		// launch must log it under BOOMXAPI.
		RuntimeEnvironment.getApplication().sendBroadcast( install );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "utm_source=x", Xapi.export_getInstallReferrer() );
		launch();
		assertTrue( logged( "BOOMXAPI", "Referrer : utm_source=x" ) );
	}

	@Test
	public void restartStartsLaunchActivityAsNewTaskAndExits() {
		SecurityManager old = System.getSecurityManager();
		// Allows every permission check but turns System.exit into a SecurityException carrying
		// the status, so export_restartApp cannot stop the test JVM; finally restores the previous
		// manager.
		System.setSecurityManager( new SecurityManager() {
			@Override
			public void checkPermission( Permission permission ) {
			}

			@Override
			public void checkExit( int status ) {
				throw new SecurityException( "exit " + status );
			}
		} );
		Intent restart;
		try {
			restart = launchAndStart( () -> assertEquals( "exit 0", assertThrows( SecurityException.class, Xapi::export_restartApp ).getMessage() ) );
		} finally {
			System.setSecurityManager( old );
		}
		assertEquals( MainActivity.class.getName(), restart.getComponent().getClassName() );
		// The flags must equal exactly these two, so any extra flag fails.
		assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() );
	}

	@Test
	public void vibrateRunsForTheTime() {
		launch();
		Xapi.export_Vibrate( 300 );
		assertEquals( 300, shadowOf( activity.getSystemService( Vibrator.class ) ).getMilliseconds() );
	}

	@Test
	public void mailOpensChooserForMailto() {
		Intent chooser = launchAndStart( () -> Xapi.export_Open_Mail( "a@b.c", "subject", "body" ) );
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		Intent mail = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SENDTO, mail.getAction() );
		assertEquals( "mailto", mail.getData().getScheme() );
		assertEquals( "a@b.c", mail.getData().getSchemeSpecificPart() );
		assertEquals( "subject", mail.getStringExtra( Intent.EXTRA_SUBJECT ) );
		assertEquals( "body", mail.getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void openUrlStartsView() {
		Intent view = launchAndStart( () -> Xapi.export_Open_URL( "https://example.com/" ) );
		assertEquals( Intent.ACTION_VIEW, view.getAction() );
		assertEquals( "https://example.com/", view.getDataString() );
	}

	@Test
	public void webViewIsLaidLoadsOpensLinksOutsideAndIsRemoved() {
		launch();
		int id = Xapi.export_displayWebView( 10, 20, 300, 400 );
		ViewGroup content = activity.findViewById( android.R.id.content );
		// The web view's layout is added after the player, so it is child 1 of the content frame.
		LinearLayout layout = (LinearLayout) content.getChildAt( 1 );
		WebView web = (WebView) layout.getChildAt( 0 );
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
		// x and y become left and top margins, while width and height are kept as given: 10, 20,
		// 300, 400.
		assertEquals( Arrays.asList( 10, 20, 300, 400 ), Arrays.asList( params.leftMargin, params.topMargin, params.width, params.height ) );
		Xapi.export_updateURL( id, "https://example.com/" );
		assertEquals( "https://example.com/", shadowOf( web ).getLastLoadedUrl() );
		// Returning true keeps the link out of the web view; the test expects it opened as a VIEW
		// intent instead.
		assertTrue( shadowOf( web ).getWebViewClient().shouldOverrideUrlLoading( web, "https://example.com/a" ) );
		assertEquals( "https://example.com/a", shadowOf( activity ).getNextStartedActivity().getDataString() );
		Xapi.export_removeWebView( id );
		assertNull( layout.getParent() );
		// Removing detaches the whole layout, leaving only the player.
		assertEquals( 1, content.getChildCount() );
	}

	@Test
	public void logServerFileFromDownloadsOrEmpty() throws Exception {
		launch();
		File file = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ), "log_server.txt" );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), "localhost:9000".getBytes() );
		// The file has no trailing newline, yet the read is expected to end in one.
		assertEquals( "localhost:9000\n", Xapi.export_readLogServerIP( "log_server.txt" ) );
		// A missing file gives an empty string rather than an exception.
		assertEquals( "", Xapi.export_readLogServerIP( "missing.txt" ) );
	}
}
