package com.garrorel.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrorel.android.internal.PushReporter;
import com.garrorel.android.internal.WakeLockHelper;

public final class PushService extends PushReporter
{
	static void startPushService(Context context, Intent intent)
	{
		// The wake lock is taken before starting the service so the device stays awake until it
		// runs. If startService returns null or throws, the lock is released here because the
		// service will not run.
		WakeLockHelper.acquire(context, intent);

		intent.setClassName(context, PushService.class.getName());
		final ComponentName component;
		try
		{
			component = context.startService(intent);
		}
		catch (RuntimeException e)
		{
			WakeLockHelper.release(intent);
			throw e;
		}

		if (component == null)
		{
			// release if failed to start
			WakeLockHelper.release(intent);
		}
	}
}
