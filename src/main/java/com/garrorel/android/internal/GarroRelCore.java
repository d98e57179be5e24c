/*
 * Static facade over one lazily made EventStore and the library's shared preferences file.
 * getEventStore builds the store once from the application context, its cache and files
 * directories and the preferences; later calls return the same instance whatever context they
 * pass. The preferences hold the opt-out flag and the environment id, while the session id is made
 * at class load, so it changes with every process start. The package-info helpers return null
 * instead of throwing when the app's package cannot be read.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide state of the library: its EventStore, preferences, session and environment
 * ids, and the app and device facts that events carry.
 */
public final class GarroRelCore {
	private static final String PREFERENCES_NAME = "com.garrorel.android";
	private static final String OPT_OUT = "opt_out";
	private static final String ENVIRONMENT_ID = "environment_id";

	private static EventStore eventStore;
	private static final String sessionId = UUID.randomUUID().toString();
	// Set when this process created the environment id.
	private static boolean environmentFlag;

	private GarroRelCore() {
	}

	public static synchronized EventStore getEventStore(Context context) {
		if (eventStore == null) {
			// The store lives as long as the process, so it is given the application context; an
			// activity context would be held past the activity's end.
			Context app = context.getApplicationContext();
			eventStore = new EventStore(app, app.getCacheDir(), app.getFilesDir(), getPreferences(app));
		}
		return eventStore;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Callers then see a null version name and code instead of an exception.
			return null;
		}
	}

	static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	static Integer getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Boxed to Integer so that a missing PackageInfo can give null instead of a made-up
		// number.
		return info == null ? null : info.versionCode;
	}

	static String getAppIdentifier(Context context) {
		return context.getPackageName();
	}

	static String getInstallerPackageName(Context context) {
		try {
			// The platform throws IllegalArgumentException for a package that is not installed;
			// null then reads the same as an install with no recorded installer.
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static String getLanguage(Context context) {
		// Taken from this context's resource configuration, which can differ from the process
		// default that getLocale returns.
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	static Locale getLocale() {
		return Locale.getDefault();
	}

	static boolean isOptedOut(Context context) {
		return getPreferences(context).getBoolean(OPT_OUT, false);
	}

	/**
	 * While opted out, only the event types that EventStore.trackWithCallback lists are stored.
	 */
	public static void setOptedOut(Context context, boolean optedOut) {
		// apply updates the in-memory preferences at once and writes to disk later, so isOptedOut
		// in the same process sees the new value immediately.
		getPreferences(context).edit().putBoolean(OPT_OUT, optedOut).apply();
	}

	/**
	 * Null without the location permission or a fix.
	 */
	static Location getLocation(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The passive provider only reports fixes that the system or other apps already
			// obtained, so this call never starts a new fix.
			return manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	static String getSessionId(Context context) {
		return sessionId;
	}

	/**
	 * A random id made on first use and kept in the preferences for the life of the install.
	 */
	static synchronized String getEnvironmentId(Context context) {
		SharedPreferences preferences = getPreferences(context);
		String environmentId = preferences.getString(ENVIRONMENT_ID, null);
		// Being synchronized makes this check and the write below one step within the process, so
		// two threads cannot each create and store a different id.
		if (environmentId == null) {
			environmentId = UUID.randomUUID().toString();
			preferences.edit().putString(ENVIRONMENT_ID, environmentId).apply();
			// Only the call that creates the id sets the flag, so it stays false in later
			// processes that find the id already stored.
			environmentFlag = true;
		}
		return environmentId;
	}

	static synchronized boolean hasEnvironmentFlag(Context context) {
		return environmentFlag;
	}

	static void applyConfig(Context context, JSONObject config) throws JSONException {
		// Goes through getEventStore, so config can be applied even before any event has created
		// the store.
		getEventStore(context).applyConfig(config);
	}
}
