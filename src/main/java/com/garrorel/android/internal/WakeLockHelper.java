/*
 * acquire and release pair up through an integer key: acquire stores the lock in a static map and
 * writes the key into the intent, and release reads it back, removes the entry and releases the
 * lock. Keys start at 1, so 0, the default for a missing extra, means there is no lock.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Keeps the device awake while an intent travels to PushService. The intent carries the key of
 * its lock, so whoever handles it can release that lock.
 */
public final class WakeLockHelper {
	private static final String EXTRA_WAKE_LOCK_ID = "com.garrorel.android.wakelockid";
	// Released by the time-out should the service never run.
	private static final long TIMEOUT_MILLIS = 60 * 1000L;
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	private WakeLockHelper() {
	}

	public static void acquire(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GarroRel:push");
		// Not reference counted, so a release after the time-out does not throw.
		wakeLock.setReferenceCounted(false);
		synchronized (wakeLocks) {
			// nextId is read and advanced under the same monitor as the map, so two concurrent
			// acquires never share a key.
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			wakeLocks.put(id, wakeLock);
		}
		wakeLock.acquire(TIMEOUT_MILLIS);
	}

	public static void release(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		// Intents that never went through acquire carry no key and are ignored.
		if (id == 0) {
			return;
		}
		PowerManager.WakeLock wakeLock;
		synchronized (wakeLocks) {
			wakeLock = wakeLocks.get(id);
			// Removed even when the time-out has already released the lock, so the map does not
			// grow with every push.
			wakeLocks.remove(id);
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
	}
}
