/*
 * Forwards every broadcast it receives, ADM messages and registrations alike, unchanged to
 * PushService.startPushService, which takes the wake lock that PushReporter later releases.
 */
package com.garrorel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ADM's message and registration broadcasts and hands each to PushService.
 */
public final class AdmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PushService.startPushService(context, intent);
	}
}
