/*
 * Forwards progress and title callbacks to an optional app-supplied WebChromeClient; with none set
 * they are dropped. Other WebChromeClient callbacks keep the framework defaults.
 */
package com.garrorel.android.internal;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes the calls the bridge does not handle itself to the client set with setDelegate.
 */
class JsBridgeChromeBase extends WebChromeClient {
	private WebChromeClient delegate;

	/**
	 * May be null or replaced at any time; each callback checks it on every call.
	 */
	void setDelegate(WebChromeClient delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (delegate != null) {
			delegate.onProgressChanged(view, newProgress);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		if (delegate != null) {
			delegate.onReceivedTitle(view, title);
		}
	}
}
