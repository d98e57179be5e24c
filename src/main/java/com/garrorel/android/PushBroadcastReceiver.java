/*
 * Handles three push broadcast actions: it shows a received push as a notification, reports and
 * launches an opened one, and reports a dismissed one. The notification's content and delete
 * intents are broadcasts back to this package, with the OPEN and DISMISS actions, that carry the
 * original push extras. This lets onReceive rebuild a PushMessage from them. Subclasses can
 * replace the icon, the notification, the launch and the dismissal hook, but onReceive is final.
 */
package com.garrorel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrorel.android.internal.AppUtil;
import com.garrorel.android.internal.NotificationBuilder;
import com.garrorel.android.internal.PushReporter;

import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

public class PushBroadcastReceiver extends BroadcastReceiver
{
	public static final String ACTION_RECEIVE = "com.garrorel.android.push.intent.RECEIVE";
	public static final String ACTION_DISMISS = "com.garrorel.android.push.intent.DISMISS";

	/**
	 * A fresh request code for each PendingIntent keeps notifications from overwriting each other.
	 * Under FLAG_UPDATE_CURRENT, two intents with the same action and request code would share one
	 * PendingIntent and the last extras.
	 */
	private static final AtomicInteger requestCodeCounter = new AtomicInteger();

	protected int getSmallIcon(Context context, PushMessage message)
	{
		try
		{
			// Uses getClass, so a subclass reads meta-data from its own manifest entry.
			final ComponentName receiverComponent = new ComponentName(context, this.getClass());
			final ActivityInfo receiverInfo = context.getPackageManager()
				.getReceiverInfo(receiverComponent, PackageManager.GET_META_DATA);

			// When the receiver declares no metaData, or metaData lacks the key, the app default
			// icon is used.
			Bundle metaData = receiverInfo.metaData;
			if (metaData != null && metaData.containsKey("com.garrorel.android.push.icon"))
			{
				return metaData.getInt("com.garrorel.android.push.icon");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return AppUtil.getDefaultSmallIcon(context);
	}

	private Notification buildNotification(Context context, PushMessage message)
	{
		final NotificationBuilder.Builder builder = new NotificationBuilder.Builder(context);

		// A push without a title shows the app label instead.
		final CharSequence contentTitle = (message.contentTitle == null ? AppUtil.getAppLabel(context) : message.contentTitle);
		final CharSequence contentText = message.contentText;

		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		// Example: title "Shop" and text "Sale today" give the ticker "Shop: Sale today".
		builder.setTicker(contentTitle + ": " + contentText);
		builder.setSmallIcon(getSmallIcon(context, message));

		final String packageName = context.getPackageName();

		final Intent openIntent = new Intent("com.garrorel.android.push.intent.OPEN");
		openIntent.putExtras(message.intent);
		openIntent.setPackage(packageName);
		builder.setContentIntent(PendingIntent.getBroadcast(context, requestCodeCounter.incrementAndGet(), openIntent,
			PendingIntent.FLAG_UPDATE_CURRENT));

		final Intent dismissIntent = new Intent(ACTION_DISMISS);
		dismissIntent.putExtras(message.intent);
		dismissIntent.setPackage(packageName);
		builder.setDeleteIntent(PendingIntent.getBroadcast(context, requestCodeCounter.incrementAndGet(), dismissIntent,
			PendingIntent.FLAG_UPDATE_CURRENT));

		builder.setDefaults(Notification.DEFAULT_ALL);
		// A sound of "default" keeps every default. A null sound drops the default sound and sets
		// none. Any other string is parsed as a sound Uri.
		if (!"default".equals(message.sound))
		{
			// exclude sound default to allow sound customization
			builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
			if (message.sound != null)
			{
				builder.setSound(Uri.parse(message.sound));
			}
		}
		builder.setPriority(message.priority);

		if (contentText != null)
		{
			// show expanded content view
			builder.setStyle(new NotificationBuilder.BigTextStyle().bigText(contentText));
		}

		// Tapping removes the notification.
		builder.setAutoCancel(true);

		return builder.build();
	}

	protected Notification createNotification(Context context, PushMessage message)
	{
		return buildNotification(context, message);
	}

	protected void showNotification(Context context, PushMessage message)
	{
		Log.i("GarroRelPush", "onPushReceive: " + message.intent);

		final Notification notification = createNotification(context, message);

		if (notification != null)
		{
			// The current time cut to an int is used as the notification id, under the "ap" tag.
			final int notificationId = (int) System.currentTimeMillis();

			final NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try
			{
				notificationManager.notify("ap", notificationId, notification);
			}
			catch (SecurityException ex)
			{
				// The retry drops the vibrate default, which covers the case where posting fails
				// because the app may not vibrate.
				notification.defaults &= ~Notification.DEFAULT_VIBRATE;

				notificationManager.notify("ap", notificationId, notification);
			}
		}
	}

	protected void launchPushIntent(Context context, PushMessage message)
	{
		Log.i("GarroRelPush", "onNotificationOpen: " + message.intent);

		Intent intent = null;
		// The push URI is parsed into an intent. Clearing the component and selector means the
		// intent is resolved implicitly among browsable activities. Clearing the grant flags means
		// it carries no URI permission grants.
		if (message.uri != null)
		{
			try
			{
				intent = Intent.parseUri(message.uri, 0);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
			}
			catch (URISyntaxException e)
			{
				Log.e("GarroRelPush", "Error parsing push open uri", e);
			}
		}

		// The fallback is the app's launch intent, and only this path copies the push extras into
		// it.
		if (intent == null)
		{
			final String packageName = context.getPackageName();
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

			if (intent == null)
			{
				// no launch intent could be resolved for this package
				Log.w("GarroRelPush", "Unable to find an intent to launch push message");
				return;
			}

			intent.putExtras(message.intent);
		}

		// NEW_TASK is needed because a receiver context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(intent);
	}

	protected void onPushDismissed(Context context, PushMessage message)
	{
	}

	private void reportPushOpened(Context context, PushMessage message)
	{
		PushReporter.reportPushOpened(context, message.id);
	}

	private void reportPushDismissed(Context context, PushMessage message)
	{
		PushReporter.reportPushDismissed(context, message.id);
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		// The PushMessage is built before the action is checked. Every intent this receiver gets
		// must carry "_ap", or an IllegalArgumentException is thrown. Actions not listed below are
		// ignored.
		final PushMessage message = new PushMessage(intent);
		switch (action)
		{
			case ACTION_RECEIVE:
				showNotification(context, message);
				break;

			case "com.garrorel.android.push.intent.OPEN":
				// The open is reported before the activity launches, so it is still reported when
				// no intent can be launched.
				reportPushOpened(context, message);
				launchPushIntent(context, message);
				break;

			case ACTION_DISMISS:
				reportPushDismissed(context, message);
				onPushDismissed(context, message);
				break;
		}
	}
}
