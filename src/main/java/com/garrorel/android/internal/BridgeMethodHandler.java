/*
 * Contract for objects whose methods page script may call by name: handleCall dispatches on the
 * method name, and requiresUserGesture says whether that method may only run after a user gesture.
 */
package com.garrorel.android.internal;

import android.webkit.WebView;

/**
 * An object registered with JsBridgeWebView under a name; page script calls its methods.
 */
interface BridgeMethodHandler {
	/**
	 * Returned by handleCall for a method the handler does not know; compared by identity.
	 */
	Object INVALID_METHOD = new Object();

	boolean requiresUserGesture(String method);

	Object handleCall(String method, Object arg, WebView view);
}
