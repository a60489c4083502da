/*
 * Runs when an alarm set through Xapi fires: it takes the prebuilt Notification out of the intent
 * and posts it under the id the intent carries.
 */
package games.baobab.boomboom;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Xapi.export_setAlarm のアラームを受け、運んできた通知を表示する。 */
public class LocalBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		Notification notification = intent.getParcelableExtra( "notification" );
		NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		// A missing "notificationId" extra posts under id 0, replacing any notification already
		// shown with that id.
		nm.notify( intent.getIntExtra( "notificationId", 0 ), notification );
	}
}
