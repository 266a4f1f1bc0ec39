/*
 * Posts a status-bar error notice saying a mail account could not connect, then stops. Each start
 * builds the notice from two string resources. Tapping the notice opens AccountsActivity and
 * clears it. It is posted under one fixed id, so a repeat start replaces the earlier notice rather
 * than adding another.
 */
package com.alvonor.speak;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alvonor.speak.email.account.AccountsActivity;

/**
 * Tells in the status bar that a mail account could not connect; the notification opens the
 * accounts screen.
 */
public class NotifyingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound: returning null means no client can bind.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = getText(R.string.status_bar_notifications_connection_message_title);
		CharSequence text = getText(R.string.status_bar_notifications_connection_message);

		Notification notification = new Notification(R.drawable.stat_notify_error, text, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AccountsActivity.class), 0);
		notification.setLatestEventInfo(this, title, text, contentIntent);
		// The message's resource id doubles as the notification id, so repeated failures update
		// the same entry.
		nm.notify(R.string.status_bar_notifications_connection_message, notification);

		// stopSelf(startId) stops the service only if no later start is pending. START_NOT_STICKY
		// keeps the system from restarting it after it is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
