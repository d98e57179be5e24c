package com.garrorel.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeWebViewTest {
	/**
	 * The JSON holds the argument and the names of the page's success and error functions; FAILED
	 * is the answer every refused call gets: the error function applied to that same object.
	 */
	private static final String QUERY = "?{\"arg\":\"Ann\",\"success\":\"ok\",\"error\":\"fail\"}";
	private static final String FAILED = "javascript:fail.apply(null,[" + QUERY.substring(1) + "]);";

	private final List<String> calls = new ArrayList<>();
	private JsBridgeWebView view;
	private WebViewClient client;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new JsBridgeWebView(RuntimeEnvironment.getApplication());
		// Only "buy" needs a user gesture; "unknown" returns INVALID_METHOD, which the view
		// answers with the error function although the handler has already been called.
		view.registerBridgeObject("app", new BridgeMethodHandler() {
			@Override
			public boolean requiresUserGesture(String method) {
				return method.equals("buy");
			}

			@Override
			public Object handleCall(String method, Object arg, WebView webView) {
				assertSame(view, webView);
				calls.add(method + ":" + arg);
				return method.equals("unknown") ? INVALID_METHOD : "Hi " + arg;
			}
		});
		activity.setContentView(view);
		// Idling the main looper runs any work posted during setup before the client is read.
		shadowOf(Looper.getMainLooper()).idle();
		client = shadowOf(view).getWebViewClient();
	}

	/** Sends a page's bridge request as the WebView would and returns the script the view loads. */
	private String request(String url) {
		// Loading about:blank first means a request that loads no answer leaves about:blank as the
		// last URL, not an earlier answer.
		view.loadUrl("about:blank");
		assertTrue(client.shouldOverrideUrlLoading(view, url));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(view).getLastLoadedUrl();
	}

	/** Runs a javascript: URL that the view loads as a page would, and returns the src it gives an iframe. */
	private static String runInPage(String url) {
		// The script runs in Rhino's interpreter against a minimal document whose created element
		// stores the value given to setAttribute in src; setTimeout calls its function at once, so
		// the iframe src the script sets can be read back.
		try (org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter()) {
			js.setInterpretedMode(true);
			org.mozilla.javascript.Scriptable page = js.initStandardObjects();
			js.evaluateString(page, "var src; function setTimeout(f) { f(); }"
					+ "var document = {documentElement: {appendChild: function() {}}, createElement: function() {"
					+ " return {parentNode: {removeChild: function() {}}, setAttribute: function(k, v) { src = v; }}; }};"
					+ url.substring("javascript:".length()), "page", 1, null);
			return page.get("src", page).toString();
		}
	}

	/**
	 * A down and an up 10 ms apart at one point; it lets exactly one later "buy" through, as the
	 * repeated call fails.
	 */
	private void tap() {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void pageCallsHandlerAndHearsResult() {
		assertEquals("javascript:ok.apply(null,[\"Hi Ann\"]);", request("ap-jsbridge://app/greet" + QUERY));
		assertEquals("[greet:Ann]", calls.toString());
	}

	@Test
	public void errorsGestureAndDestroy() {
		// An unknown object, an empty method, an INVALID_METHOD result and a gesture-only method
		// without a tap all get FAILED; of these, only "unknown" reaches the handler.
		assertEquals(FAILED, request("ap-jsbridge://nobody/greet" + QUERY));
		assertEquals(FAILED, request("ap-jsbridge://app/" + QUERY));
		assertEquals(FAILED, request("ap-jsbridge://app/unknown" + QUERY));
		assertEquals(FAILED, request("ap-jsbridge://app/buy" + QUERY));
		tap();
		assertEquals("javascript:ok.apply(null,[\"Hi Ann\"]);", request("ap-jsbridge://app/buy" + QUERY));
		assertEquals(FAILED, request("ap-jsbridge://app/buy" + QUERY));
		assertEquals("[unknown:Ann, buy:Ann]", calls.toString());

		// After destroy, the bridge refuses calls without calling the handler.
		view.destroy();
		assertEquals(FAILED, request("ap-jsbridge://app/greet" + QUERY));
		assertEquals(2, calls.size());
	}

	@Test
	public void evaluateWithCallbackAnswersOnceErrorOrTimeout() {
		List<Object> results = new ArrayList<>();
		// Callbacks get ids 0, 1 and 2 in order. The first script's iframe URL carries the
		// non-ASCII result back. The repeated id 0 reply with 3 is ignored, since id 0 has already
		// answered. "__error" gives ERROR, and the third call times out within 10 s of looper
		// time.
		view.evaluateWithCallback("'Zoë €' + (1+1)", results::add);
		request(runInPage(shadowOf(view).getLastLoadedUrl()));
		request("ap-jsbridge://__jsresponse/0?{\"arg\":3}");
		view.evaluateWithCallback("x", results::add);
		request("ap-jsbridge://__jsresponse/1?{\"arg\":\"__error\"}");
		view.evaluateWithCallback("y", results::add);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("[Zoë €2, ERROR, TIMEOUT]", results.toString());
	}

	@Test
	public void orientationIsPushedOncePerChange() {
		// The script loaded at setup reports orientation 0; a size change without a configuration
		// change loads nothing, while one after switching to landscape pushes 90.
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("return 0;"));
		view.loadUrl("about:blank");
		view.onSizeChanged(50, 60, 0, 0);
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
		RuntimeEnvironment.setQualifiers("+land");
		view.onSizeChanged(60, 50, 50, 60);
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("return 90;"));
	}

	@Test
	public void interceptDialogsAndDelegates() {
		// Bridge URLs requested as resources get a text/plain answer; other URLs give null, so the
		// WebView loads them itself.
		WebResourceResponse response = client.shouldInterceptRequest(view, "ap-jsbridge://app/greet" + QUERY);
		assertEquals("text/plain", response.getMimeType());
		assertNull(client.shouldInterceptRequest(view, "https://example.org/a.png"));

		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		// With dialogs enabled, onJsAlert returns false and the WebView shows the dialog;
		// disabled, each dialog is handled at once, the alert confirmed and the confirm and prompt
		// cancelled.
		assertFalse(chrome.onJsAlert(view, "u", "m", new JsResult(result -> { })));
		view.setJsDialogsEnabled(false);
		JsResult alert = new JsResult(result -> { });
		JsResult confirm = new JsResult(result -> { });
		JsPromptResult prompt = new JsPromptResult(result -> { });
		assertTrue(chrome.onJsAlert(view, "u", "m", alert) && alert.getResult());
		assertTrue(chrome.onJsConfirm(view, "u", "m", confirm) && !confirm.getResult());
		assertTrue(chrome.onJsPrompt(view, "u", "m", "d", prompt) && !prompt.getResult());
		view.setJsDialogsEnabled(true);
		assertFalse(chrome.onJsAlert(view, "u", "m", new JsResult(result -> { })));

		List<String> heard = new ArrayList<>();
		// Clients set from outside do not replace the view's own clients, which stay in place and
		// pass their callbacks on to them.
		view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				heard.add(url);
			}
		});
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView webView, String title) {
				heard.add(title);
			}
		});
		assertSame(client, shadowOf(view).getWebViewClient());
		client.onPageFinished(view, "https://example.org");
		chrome.onReceivedTitle(view, "Title");
		assertEquals("[https://example.org, Title]", heard.toString());
	}
}
