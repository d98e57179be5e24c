/*
 * Wraps an optional ADM object that is built and called only through reflection, so the code runs
 * whether or not that class is present. The constructor tries once to create the instance. Every
 * later query goes through invokeAdmMethod, and the typed accessors turn its null result into
 * false or null.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class AdmClient {
	private final Object admInstance;

	AdmClient(Context context) {
		Object adm = null;
		try {
			// When the class is missing, nothing is logged and admInstance stays null, so every
			// accessor returns its fallback value.
			Class<?> admClass = Class.forName("com.amazon.device.messaging.ADM");
			Constructor<?> admConstructor = admClass.getConstructor(Context.class);
			adm = admConstructor.newInstance(context);
		} catch (ClassNotFoundException e) {
		} catch (InvocationTargetException e) {
			Log.e("GarroRelPush", "Failed to initialize ADM", e.getTargetException());
		} catch (Exception e) {
			Log.w("GarroRelPush", "Failed to initialize ADM", e);
		}
		admInstance = adm;
	}

	/**
	 * Calls a public no-argument method by name. A null instance or any reflective failure gives
	 * null.
	 */
	private Object invokeAdmMethod(String method) {
		try {
			if (admInstance != null) {
				Class<?> admClass = admInstance.getClass();
				Method m = admClass.getMethod(method);
				return m.invoke(admInstance);
			}
		} catch (Exception e) {
		}
		return null;
	}

	boolean isAdmSupported() {
		Object value = invokeAdmMethod("isSupported");
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return false;
	}

	void startRegistration() {
		invokeAdmMethod("startRegister");
	}

	String getRegistrationId() {
		Object value = invokeAdmMethod("getRegistrationId");
		if (value instanceof String) {
			return (String) value;
		}
		return null;
	}
}
