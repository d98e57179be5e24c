/*
 * Forwards page and loading callbacks to an optional app-supplied WebViewClient. The two methods
 * with a result fall back to the framework's default answer when no delegate is set, while the
 * void ones then do nothing.
 */
package com.garrorel.android.internal;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes the calls the bridge does not handle itself to the client set with setDelegate.
 */
class JsBridgeClientBase extends WebViewClient {
	private WebViewClient delegate;

	void setDelegate(WebViewClient delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Without a delegate the default answer is false, so the WebView loads the URL itself.
		return delegate != null ? delegate.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// A null answer from either path lets the WebView fetch the resource the usual way.
		return delegate != null ? delegate.shouldInterceptRequest(view, url) : super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (delegate != null) {
			delegate.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (delegate != null) {
			delegate.onPageFinished(view, url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Only this four-argument form of onReceivedError is forwarded; other error callbacks keep
		// the framework defaults.
		if (delegate != null) {
			delegate.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
