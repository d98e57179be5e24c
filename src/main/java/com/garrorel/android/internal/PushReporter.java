/*
 * Runs each intent on IntentService's worker thread, one at a time. Push intents are rebroadcast
 * inside this package with all their extras, so the app's receiver sees the same "_ap" JSON; other
 * intents lead to a RegisterPush event once an id is known. The static report methods record
 * opened and dismissed pushes as events keyed by the push id.
 */
package com.garrorel.android.internal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.garrorel.android.PushBroadcastReceiver;
import com.garrorel.android.internal.Event.EventType;

import java.util.Collections;

/**
 * Handles the intents PushService is started with: a push (an "_ap" extra) is sent on to the
 * app's PushBroadcastReceiver, anything else is a registration. The wake lock taken by
 * PushService.startPushService is released once the intent is handled.
 */
public abstract class PushReporter extends IntentService {
	public PushReporter() {
		super("GarroRelPush");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent.hasExtra("_ap")) {
				Intent push = new Intent(PushBroadcastReceiver.ACTION_RECEIVE);
				push.putExtras(intent);
				push.setPackage(getPackageName());
				sendBroadcast(push);
			} else {
				reportRegistration(intent.getStringExtra("registration_id"));
			}
		} finally {
			// In finally, so the lock is released even when the broadcast or the event tracking
			// throws.
			WakeLockHelper.release(intent);
		}
	}

	/**
	 * Without an id in the intent, ADM is asked for the one it holds, and to register when it
	 * holds none; its registration broadcast comes back here with the id.
	 */
	private void reportRegistration(String registrationId) {
		if (registrationId == null) {
			AdmClient admClient = new AdmClient(this);
			if (admClient.isAdmSupported()) {
				registrationId = admClient.getRegistrationId();
				if (registrationId == null) {
					// Nothing is tracked on this pass; the id comes back with a later intent.
					admClient.startRegistration();
				}
			}
		}
		// On a device without ADM and with no id in the intent, nothing is tracked at all.
		if (registrationId != null) {
			trackPushEvent(this, EventType.RegisterPush, "registration_id", registrationId);
		}
	}

	public static void reportPushOpened(Context context, String id) {
		trackPushEvent(context, EventType.OpenedPush, "id", id);
	}

	public static void reportPushDismissed(Context context, String id) {
		trackPushEvent(context, EventType.DismissedPush, "id", id);
	}

	private static void trackPushEvent(Context context, EventType type, String key, String value) {
		// The singleton map holds the one field; the Object cast gives the map Object values.
		GarroRelCore.getEventStore(context).track(new Event(type, null, Collections.singletonMap(key, (Object) value)));
	}
}
