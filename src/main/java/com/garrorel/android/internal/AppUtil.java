/*
 * Reads the app's own icon resource and display label from its ApplicationInfo;
 * NotificationBuilder names its channel with the label.
 */
package com.garrorel.android.internal;

import android.content.Context;

public final class AppUtil {
	private AppUtil() {
	}

	public static int getDefaultSmallIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	public static CharSequence getAppLabel(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
	}
}
