/*
 * Thin subclasses of the platform notification builder and big-text style; the builder also
 * prepares the notification channel that newer platform releases demand.
 */
package com.garrorel.android.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationBuilder {
	private static final String CHANNEL_ID = "com.garrorel.android.push";

	private NotificationBuilder() {
	}

	public static class Builder extends Notification.Builder {
		/**
		 * From API 26 Android drops a notification without a channel, so the builder posts on
		 * one default channel, created here (creating it again changes nothing).
		 */
		public Builder(Context context) {
			super(context);
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The channel is named with the app's label and gets default importance.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, AppUtil.getAppLabel(context),
						NotificationManager.IMPORTANCE_DEFAULT));
				// Called only on API 26 and up, where setChannelId exists; older releases post
				// without a channel.
				setChannelId(CHANNEL_ID);
			}
		}
	}

	/**
	 * Adds nothing to the platform style.
	 */
	public static class BigTextStyle extends Notification.BigTextStyle {
	}
}
