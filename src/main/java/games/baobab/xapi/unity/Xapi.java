/*
 * Static bridge between Unity script code and Android services: Unity calls the export_ methods,
 * and the host activity passes its launch and new intents through init and onNewIntent. Shared
 * static fields hold the activity, the latest deep-link string, the push request code and param,
 * and the last clipboard toast. The getters only return launch data after init or onNewIntent has
 * filled these fields. Local notifications are built up front and handed to LocalBroadcastReceiver
 * through an AlarmManager broadcast keyed by notificationId. WebViews are built on the UI thread
 * and tracked in two maps under an id that only ever increments.
 */
package games.baobab.xapi.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import games.baobab.boomboom.LocalBroadcastReceiver;
import games.baobab.boomboom.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリのメイン Activity に加えて、各種 API の呼び出しは、この java ファイル経由で行う。
 */
public class Xapi {

	/**
	 * Always returns false, so this class never consumes an activity result.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	static final String MY_TAG = "BOOMXAPI" ;
	/**
	 * Set by init; the alarm methods fall back to UnityPlayer.currentActivity while it is null,
	 * but the clipboard and WebView methods use it directly.
	 */
	public static Activity mMainActivity = null;	// メイン Activity

    public static void init( Activity activity ) {
		mMainActivity = activity ;

		// Deep Linking 対応
		// アプリ起動時 or 起動中のDeepLink実行時のパラメータ文字列。
		// およびインストールリファラー
		Intent intent = mMainActivity.getIntent();
		// Only a VIEW launch stores its data string; any other launch leaves deepLinkData at its
		// earlier value, initially empty.
		if ( Intent.ACTION_VIEW.equals(intent.getAction()) ) {
			deepLinkData = intent.getDataString();
			Log.d(MY_TAG, "deepLinkData = " + deepLinkData );
		}
		// Reads the push extras from the launching intent so Unity can learn which notification
		// opened the app.
		readGCMExtras( intent );

		if ( !"".equals( mInstallReferrer ) ) {
			Log.d(MY_TAG, "Referrer : " + mInstallReferrer);
		}

		Log.d( MY_TAG, "xapi::init finished" );
	}

	//////////////////////////////////////////////////////////////////////////
	// ローカル通知
	//////////////////////////////////////////////////////////////////////////
	public static void export_setAlarm( int notificationId, String title, String text, int delay, boolean doVibrate ) {
		if ( null == mMainActivity ) {
			mMainActivity = com.unity3d.player.UnityPlayer.currentActivity ;
		}
		Log.d( MY_TAG, "xapi::export_setAlarm" );
		Context appContext = mMainActivity.getApplicationContext();

		//Build notification
		Intent notifyIntent = new Intent(appContext, MainActivity.class);
		// Using notificationId as the request code keeps one content PendingIntent per id;
		// FLAG_UPDATE_CURRENT updates an existing one with the same id instead of creating
		// another.
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Resources res = appContext.getResources();

		// Looks the icon up by resource name at runtime; getIdentifier returns 0 when no drawable
		// named app_icon exists.
		int iconId = res.getIdentifier( "app_icon", "drawable", appContext.getPackageName() ) ;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
		.setSmallIcon(iconId)
		.setContentTitle(title)
		.setContentText(text)
		.setAutoCancel(true);

		if ( doVibrate ) {
			// Vibration pattern: wait 0 ms, then vibrate for 500 ms.
			long[] pattern = {0, 500};
			builder.setVibrate(pattern);
		}

		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();

		// The finished Notification and its id travel as extras on the broadcast that the alarm
		// delivers to LocalBroadcastReceiver.
		Intent localNotificationIntent = new Intent(appContext, LocalBroadcastReceiver.class);
		localNotificationIntent.putExtra("notification", notification);
		localNotificationIntent.putExtra("notificationId", notificationId);

		// Scheduling again with the same notificationId matches this PendingIntent and replaces
		// the earlier alarm rather than adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(appContext, notificationId, localNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// delay is in milliseconds on the since-boot clock. For example, 60000 fires one minute
		// later even if the wall clock changes, and the WAKEUP type wakes the device.
		long startTime = SystemClock.elapsedRealtime() + delay;

		AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, pi);
	}

	public static void export_cancelAlarm( int notificationId ) {
		if ( null == mMainActivity ) {
			mMainActivity = com.unity3d.player.UnityPlayer.currentActivity ;
		}
		Log.d( MY_TAG, "xapi::export_cancelAlarm" );
		Context appContext = mMainActivity.getApplicationContext();

		Intent localNotificationIntent = new Intent(appContext, LocalBroadcastReceiver.class);
		// Built without extras, but PendingIntent matching ignores extras, so this finds the alarm
		// set by export_setAlarm with the same notificationId.
		PendingIntent pi = PendingIntent.getBroadcast(appContext, notificationId, localNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel( pi );
	}

	////////////////////////////////////////////////////////////////
	// アクティビティの生存期間管理
	////////////////////////////////////////////////////////////////
	public static String mGcmRegID = "";
	/** GCM reg id を保持する。 */
	public static void onGCMNotifyPushRegId( String strGCMRegID ) {
        // Only stored here; nothing in this class reads mGcmRegID.
        mGcmRegID = strGCMRegID ;
	}

	public static void onStartActivity() {
	}

	/** インテントの受信。 */
	static String deepLinkData = "";
	
	 public static void onNewIntent(Intent intent)
	    {
		    // getDataString may be null, and string concatenation then logs "null".
		    Log.d( MY_TAG, "MainActivity::onNewIntent - 1 value :" + intent.getDataString() ) ;

	        // Extras are read before the action check, so a push-opened intent updates the request
	        // code and param even when it carries no link.
	        readGCMExtras( intent );
	        String action = intent.getAction();
	        String data = intent.getDataString();
	        // Only a VIEW intent with data counts. That link is also pushed to Unity at once via
	        // GlobalScriptManager.onGetDeepLink, while a link from init is only available by
	        // polling export_getDeepLinkParams.
	        if (Intent.ACTION_VIEW.equals(action) && data != null) {
	            // Deep Linking 対応
			    Log.d( MY_TAG, "MainActivity::onNewIntent - 2 " ) ;

			    deepLinkData = data ;
		        UnityPlayer.UnitySendMessage("GlobalScriptManager", "onGetDeepLink", data );
	        }
	    }


	//////////////////////////////////////////////////
	// Clipboard
	//////////////////////////////////////////////////
	/** クリップボードにテキストをコピー */
	public static void export_CopyClipboard(final String strText, final String strToastResult ) {
		// The copy and the toast run on the UI thread, so this method returns before the clipboard
		// is set.
		mMainActivity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// Below API 11 the legacy setText call is used; otherwise a plain-text ClipData
				// labelled "text" becomes the primary clip.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					ClipboardManager clipboard = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(strText); 
				} else {
					ClipData clip = ClipData.newPlainText("text", strText);
					ClipboardManager cm = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(clip);
				}
				// A toast appears only for a non-null, non-empty message, and it is kept in toast
				// so export_CopyClipboardHide can cancel it.
				if (strToastResult != null && !strToastResult.isEmpty()) {
					toast = Toast.makeText(mMainActivity, strToastResult, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}
	/** コピー後のトーストを非表示にする */
	private static Toast toast = null;
	public static void export_CopyClipboardHide() {
		// Cancels only the most recent toast, and does nothing if none has been shown yet.
		if (toast != null) {
			toast.cancel();
		}
	}

	/** Deep Linking から取得した情報を戻す。 */
	public static String export_getDeepLinkParams(){
		// Returns the link stored by init or onNewIntent, or an empty string if neither stored
		// one.
		return deepLinkData ;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Push
	//////////////////////////////////////////////////////////////////////////////
	/** Push通知用のキー(Reg ID)を戻す */
	public static String export_getPushKey(){
		// getToken returns null while no token exists yet; that case is mapped to an empty string.
		String pushKey = FirebaseInstanceId.getInstance().getToken();
		if (pushKey == null){
			pushKey = "";
		}
		
		return pushKey;
	}
	/** GCM の requestCode を返す */
	public static int mGcmReqCode = 0 ;
	public static int export_getGCMRequestCode(){
		return mGcmReqCode ;
	}
	/** GCM 受信時の param-key の値 (HASH) を返す */
	public static String mGcmParam = "" ;
	public static String export_getGCMParam(){
		return mGcmParam;
	}
	/** アプリを開いた Push 通知の requestCode と param-key を保持する */
	private static void readGCMExtras( Intent intent ) {
		// An absent extra keeps the previous code. For example, after a launch with requestCode 5,
		// a plain intent leaves mGcmReqCode at 5.
		mGcmReqCode = intent.getIntExtra( "requestCode", mGcmReqCode );
		// param-key is overwritten only when the intent carries it, so an earlier value survives
		// intents without it.
		if ( intent.hasExtra( "param-key" ) ) {
			mGcmParam = intent.getStringExtra( "param-key" );
		}
	}
	
	/** インストール時の Referrer */
	public static String mInstallReferrer = "";
	/** インストール時の Referrer を取得*/
	public static String export_getInstallReferrer() {
		return mInstallReferrer ;
	}

	/////////////////////////////////////////////////////////////////////////
	// アプリケーション ユーティリティ
	/////////////////////////////////////////////////////////////////////////
	/** アプリ再起動 */
	public static void export_restartApp() {

		// Does nothing while mMainActivity is null.
		if ( mMainActivity != null ) {
			PackageManager PM = mMainActivity.getPackageManager();
			Intent intent = PM.getLaunchIntentForPackage(mMainActivity.getPackageName());
			ComponentName cn = intent.getComponent();
			// makeRestartActivityTask clears the task and starts the launcher activity fresh; the
			// start is issued before System.exit ends the current process.
			Intent mainIntent = Intent.makeRestartActivityTask(cn);
			mMainActivity.startActivity(mainIntent);
			System.exit(0);		
		}
	}
	/** バイブレータ */
	public static void export_Vibrate( int nTime ) {
		if ( mMainActivity != null ) {
			Vibrator vibe = (Vibrator) mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);
			if ( vibe != null ) {
				// nTime is the duration in milliseconds.
				vibe.vibrate(nTime);
			}
		}
	}

	/** メーラ起動 */
	public static void export_Open_Mail( String strEmailAddy, String strSubject, String strContent ) {
			if ( mMainActivity != null ) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
	        Uri.fromParts("mailto", strEmailAddy, null));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strContent);
	    	mMainActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}



	//////////////////////////////////////////
	// URL / WebView
	//////////////////////////////////////////
	private static int nWebViewIDGenerator = 0 ;
	/**
	 * Both maps share the id returned by export_displayWebView; a layout and its WebView are added
	 * and removed together.
	 */
	private static Map<Integer, WebView> m_mapWebView = new HashMap<Integer,WebView>();
	private static Map<Integer, LinearLayout> m_mapWebLayout = new HashMap<Integer,LinearLayout>();

	/** URL を外部アプリで開く */
	public static void export_Open_URL( final String strURL ) {
		if ( mMainActivity != null ) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(strURL));
			mMainActivity.startActivity(intent);
		}
	}


	/** WebView を表示 */
	public static int export_displayWebView( final int x, final int y, final int w, final int h ) {
		// The id is taken on the caller's thread and returned before the views exist. A later
		// export_updateURL from the same non-UI thread still finds the view because posted
		// runnables run in order.
		nWebViewIDGenerator++ ;
		final int nWebViewId = nWebViewIDGenerator ;
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A full-screen layout is laid over the activity content, and the WebView is
				// placed inside it by margins.
				LinearLayout webLayout = new LinearLayout( mMainActivity );
				m_mapWebLayout.put( nWebViewId, webLayout ) ;
				 mMainActivity.addContentView(
						 webLayout,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				 		        ViewGroup.LayoutParams.MATCH_PARENT));
				WebView webView = new WebView( mMainActivity );
				m_mapWebView.put( nWebViewId, webView ) ;
				webLayout.addView( webView );
                // addView gives the child LinearLayout.LayoutParams, which makes this cast valid.
                // For example, x=10, y=20, w=300, h=200 gives a 300×200 view 10 px from the left
                // and 20 px from the top.
                LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams)
                    webView.getLayoutParams();
				params.leftMargin = x ;
				params.topMargin = y ;
                params.width = w;
				params.height = h;
                webView.setLayoutParams( params );
				webView.setBackgroundColor(Color.TRANSPARENT);
			    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			    webView.getSettings().setAppCacheEnabled(false);
			    webView.getSettings().setJavaScriptEnabled(true);
			    webView.setWebViewClient(new WebViewClient() {
			    	@Override
			    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    		// リンク先は外部アプリで開く
			    		Intent intent = new Intent(Intent.ACTION_VIEW);
			    		intent.setData(Uri.parse(url));
			    		mMainActivity.startActivity(intent);

			    		return true;
			    	}
			    });
			}
		});
		return nWebViewIDGenerator ;
	} 

	/** WebView の URL を更新 */
	public static void export_updateURL( final int nMapID, final String url ) {
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An unknown or already removed id is ignored.
				WebView webView = m_mapWebView.get( nMapID );
				if ( webView != null ) {
					webView.loadUrl(url);
				}
			}
		});
	}

	/** WebView/WebLayout のオブジェクトを削除 */
	public static void export_removeWebView( final int nMapID ) {
		mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = m_mapWebView.get( nMapID );
				LinearLayout webLayout = m_mapWebLayout.get( nMapID );
				// The WebView is detached first, then the overlay layout is removed from the view
				// it was added to.
				if ( webLayout != null ) {
					m_mapWebLayout.remove( nMapID );
					if (webView != null){
						webLayout.removeView(webView);
					}
					((ViewManager) webLayout.getParent()).removeView(webLayout);
				}
				if (webView != null){
					m_mapWebView.remove( nMapID );
					// destroy runs only after the view is detached; ids are never reused because
					// the generator only grows.
					webView.destroy();
				}
			}
		});
	}
	

    /**
     * Appends "\n" after every line, so non-empty output always ends with a newline; for example,
     * a file containing "abc" with no newline returns "abc\n".
     */
    public static String convertStreamToString( InputStream is ) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the wrapped stream.
        reader.close();
        return sb.toString();
    }

    public static String export_readLogServerIP( String strFileName )
    {
		String strIP = "";

		// The file is looked up by name in the shared public Downloads directory.
		File file = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), strFileName );

		// A missing file, or any exception while reading, returns an empty string; the exception
		// is logged.
		if ( file != null && file.exists() ) {
			try {
				FileInputStream fin = new FileInputStream( file );
				strIP = convertStreamToString( fin );
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d( MY_TAG, "EXCEPTION at export_getLogServerIP" );
			}
		}

		return strIP;
    }
}

//EOF
