/*
 * Builds notices with Notification.Builder from a title, a text and an optional button, through
 * one shared instance. isIcsOrLater tells whether the device runs Ice Cream Sandwich or later.
 */
package com.ixvozo.privacyfix.wifidnt.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.ixvozo.privacyfix.R;

/**
 * Builds the service's notices.
 */
public class NotificationHelper {

	private static final NotificationHelper instance = new NotificationHelper();

	public static NotificationHelper getInstance() {
		return instance;
	}

	public static boolean isIcsOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * A DisableWifi or EnableWifi notice gets one button that sends iIntent; None gets none.
	 */
	public Notification build(Context iContext, String iTitle, String iContent, NotificationAction iAction,
			PendingIntent iIntent) {
		Notification.Builder builder = new Notification.Builder(iContext).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(iTitle).setContentText(iContent);
		if (iAction != NotificationAction.None) {
			// None is handled above, so anything other than DisableWifi here is EnableWifi and
			// gets the turn-on label.
			int label = iAction == NotificationAction.DisableWifi ? R.string.wifi_off_here : R.string.wifi_on_here;
			builder.addAction(R.drawable.ic_launcher, iContext.getString(label), iIntent);
		}
		return builder.build();
	}
}
