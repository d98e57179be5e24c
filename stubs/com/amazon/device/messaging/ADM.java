/*
 * Stand-in for com.amazon.device.messaging.ADM, the Amazon Device Messaging client library, which
 * no registry here serves. On the test class path only. It keeps a registration id per app and,
 * on startRegister, makes one and delivers it as ADM does: a REGISTRATION broadcast to the app's
 * package with the id in "registration_id".
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	private SharedPreferences store() {
		return context.getSharedPreferences("adm-stand-in", Context.MODE_PRIVATE);
	}

	/**
	 * Always true in this stub, while the real ADM reports whether the device supports ADM.
	 */
	public boolean isSupported() {
		return true;
	}

	public void startRegister() {
		String registrationId = "adm-" + UUID.randomUUID();
		store().edit().putString("registration_id", registrationId).apply();
		Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", registrationId);
		context.sendBroadcast(intent);
	}

	public String getRegistrationId() {
		return store().getString("registration_id", null);
	}
}
