/*
 * A WebView that lets page script call registered Java handlers through ap-jsbridge: URLs, and
 * lets Java run script and receive its result asynchronously. The inner WebViewClient intercepts
 * those URLs, posts them to the view's thread, and parses them: the host names an object, the
 * first path segment a method, and the query holds JSON with arg, success and error. The reply or
 * error goes back by calling the named page function. Recognised touch gestures set a one-shot
 * flag that gesture-gated methods use up. evaluateWithCallback keeps a pending entry that either
 * the built-in __jsresponse handler or a 10-second timeout removes. The view also pushes the
 * screen orientation into the page, and can suppress script dialogs, scrolling and long clicks.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class JsBridgeWebView extends WebView {

    /**
     * onResult receives the script's value, or a CallbackFailure: TIMEOUT when no reply arrives in
     * time, ERROR when the reply's arg is the string "__error".
     */
    interface JsResponseCallback {
        enum CallbackFailure {
            TIMEOUT,
            ERROR
        }

        void onResult(Object o);
    }

    /**
     * Fed every touch event by the touch listener; its listener sets the bridge client's gesture
     * flag.
     */
    private final GestureDetector gestureDetector;
    /**
     * While true, the touch listener consumes ACTION_MOVE events.
     */
    private boolean scrollDisabled;
    private final JsBridgeWebViewClient bridgeClient;
    private final JsBridgeChromeClient chromeClient;
    /**
     * Keyed by the decimal call id; the reply and the timeout both remove the entry, so whichever
     * runs second finds nothing and the callback fires at most once.
     */
    private final HashMap<String, PendingCallback> pendingCallbacks;
    private long callbackCounter;
    /**
     * Starts at -1, which no orientation derived from a standard rotation equals, so the first
     * computed value is always pushed.
     */
    private int lastOrientation;

    static final class JsBridgeWebViewClient extends JsBridgeClientBase {
        /**
         * Set by any recognised gesture and cleared only when a gesture-gated method runs, so one
         * earlier tap still permits one such call later.
         */
        private boolean userGestureFlag = false;
        /**
         * Keyed by the URL host; the view's constructor adds "__jsresponse", and destroy empties
         * the map.
         */
        private final HashMap<String, BridgeMethodHandler> registeredObjects = new HashMap<String, BridgeMethodHandler>();

        private JsBridgeWebViewClient() {
        }

        private void clearRegisteredObjects() {
            registeredObjects.clear();
        }

        private void markUserInteraction() {
            userGestureFlag = true;
        }

        private void registerObject(String name, BridgeMethodHandler handler) {
            registeredObjects.put(name, handler);
        }

        /**
         * Builds callback.apply(null, <args JSON>); for example, callback "cb" with result 5 gives
         * javascript:cb.apply(null,[5]);. It is posted so loadUrl runs on the view's thread.
         */
        private void invokeCallback(final String callback, final JSONArray args, final WebView view) {
            view.post(new Runnable() {
                public void run() {
                    view.loadUrl("javascript:" + callback + ".apply(null," + args + ");");
                }
            });
        }

        /**
         * The error callback, if the request names one, gets the whole request object as its only
         * argument.
         */
        private void reportError(String message, JSONObject request, WebView view) {
            Log.w("GarroRel", "JS: " + message);
            String errorCallback = JsonUtil.optString(request, "error");
            if(errorCallback != null) {
                invokeCallback(errorCallback, new JSONArray(Collections.singletonList(request)), view);
            }

        }

        private void reportSuccess(Object result, JSONObject request, WebView view) {
            String successCallback = JsonUtil.optString(request, "success");
            if(successCallback != null) {
                invokeCallback(successCallback, new JSONArray(Collections.singletonList(result)), view);
            }

        }

        // Dispatches an ap-jsbridge://object/method?... request to the registered handler.
        private void handleRequest(WebView view, String url) {
            // Any exception while parsing or dispatching is only logged; the page gets no error
            // callback for it.
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                List<String> pathSegments = uri.getPathSegments();
                String method = null;
                // Only the first path segment is read; any further segments are ignored.
                if(pathSegments.size() > 0) {
                    method = pathSegments.get(0);
                }

                JSONObject request = JsonUtil.parseJson(uri.getQuery());
                BridgeMethodHandler handler = this.registeredObjects.get(host);
                if(handler == null) {
                    this.reportError("Object \'" + host + "\' not found", request, view);
                } else if(method != null && method.length() != 0) {
                    // JSONObject.opt gives null when the request has no arg.
                    Object arg = request.opt("arg");
                    // A gated method runs only if a gesture was seen since the last gated call.
                    if(handler.requiresUserGesture(method)) {
                        if(!this.userGestureFlag) {
                            this.reportError("MRAID method requires user interaction", request, view);
                            return;
                        }

                        // Cleared before the handler runs, so one gesture allows exactly one gated
                        // call, even if the handler then throws.
                        this.userGestureFlag = false;
                    }

                    Object result = handler.handleCall(method, arg, view);
                    // Handlers report an unknown method by returning the INVALID_METHOD sentinel,
                    // compared by reference.
                    if(result == BridgeMethodHandler.INVALID_METHOD) {
                        this.reportError("Invalid method name \'" + host + "." + method + "\'", request, view);
                    } else {
                        this.reportSuccess(result, request, view);
                    }
                } else {
                    // Reached when the URL has no path segment or an empty one.
                    this.reportError("Invalid method name \'" + host + "." + method + "\'", request, view);
                }
            } catch (Exception e) {
                Log.w("GarroRel", "Error handling request", e);
            }

        }

        /**
         * Bridge URLs never load: returning true cancels the navigation, and the dispatch runs
         * later from the view's queue.
         */
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if(url.startsWith("ap-jsbridge:")) {
                view.post(new Runnable() {
                    public void run() {
                        handleRequest(view, url);
                    }
                });
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(11)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Resource loads are routed through the same check, so a bridge URL requested as a
            // subresource, such as the iframe in evaluateWithCallback, is dispatched and answered
            // with an empty text/plain body instead of a fetch.
            return this.shouldOverrideUrlLoading(view, url)?new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])):super.shouldInterceptRequest(view, url);
        }

        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The API 21 overload funnels into the string overload.
            return this.shouldInterceptRequest(view, request.getUrl().toString());
        }
    }

    static final class JsBridgeChromeClient extends JsBridgeChromeBase {
        /**
         * Starts true; while false, the four dialog callbacks below answer at once.
         */
        private boolean dialogsEnabled;

        private JsBridgeChromeClient() {
            this.dialogsEnabled = true;
        }

        public void setDialogsEnabled(boolean enabled) {
            this.dialogsEnabled = enabled;
        }

        /**
         * Page console output goes to logcat under GarroRelWeb at the matching level. Returning
         * true stops the WebView from logging it again.
         */
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // For example, "app.js:12; hello".
            String line = consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "; " + consoleMessage.message();
            switch(consoleMessage.messageLevel()) {
                case ERROR:
                    Log.e("GarroRelWeb", line);
                    break;
                case DEBUG:
                    Log.d("GarroRelWeb", line);
                    break;
                case WARNING:
                    Log.w("GarroRelWeb", line);
                    break;
                // LOG and TIP levels land here and are logged at info level.
                default:
                    Log.i("GarroRelWeb", line);
            }

            return true;
        }

        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // While disabled, dialogs are answered at once and never shown: alerts and unload
            // prompts are confirmed, confirms and prompts are cancelled. Returning false leaves
            // them to the WebView's default handling.
            if(!this.dialogsEnabled) {
                result.confirm();
                return true;
            }

            return false;
        }

        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if(!this.dialogsEnabled) {
                result.cancel();
                return true;
            }

            return false;
        }

        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if(!this.dialogsEnabled) {
                result.cancel();
                return true;
            }

            return false;
        }

        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            if(!this.dialogsEnabled) {
                result.confirm();
                return true;
            }

            return false;
        }
    }

    /**
     * Every callback returns false or nothing, so the listener claims no event and the WebView
     * still handles the touch itself.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            bridgeClient.markUserInteraction();
            return false;
        }

        public void onLongPress(MotionEvent e) {
            bridgeClient.markUserInteraction();
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            bridgeClient.markUserInteraction();
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            bridgeClient.markUserInteraction();
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            bridgeClient.markUserInteraction();
            return false;
        }
    }

    /**
     * Pairs a callback with its timeout runnable so a reply can cancel the timeout.
     */
    class PendingCallback {
        JsResponseCallback callback;
        Runnable timeoutTask;

        private PendingCallback() {
        }
    }

    class JsResponseHandler implements BridgeMethodHandler {
        private JsResponseHandler() {
        }

        public boolean requiresUserGesture(String method) {
            return false;
        }

        public Object handleCall(String callId, Object arg, WebView view) {
            try {
                // Only the exact string "__error" maps to ERROR; any other value, including null,
                // passes through unchanged.
                Object result = "__error".equals(arg)?JsResponseCallback.CallbackFailure.ERROR:arg;
                // A reply for an id that already timed out, or was never issued, finds nothing and
                // is ignored.
                PendingCallback pending = pendingCallbacks.remove(callId);
                if(pending != null) {
                    // Cancels the pending timeout so it cannot later report TIMEOUT for an
                    // answered call.
                    removeCallbacks(pending.timeoutTask);
                    pending.callback.onResult(result);
                }
            } catch (Throwable e) {
                // Exceptions from the caller's callback stop here and never reach handleRequest.
                Log.e("GarroRelWeb", "Error processing JavaScript response", e);
            }

            // The injected script sends only arg, with no success callback, so this null result is
            // not delivered anywhere.
            return null;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    JsBridgeWebView(Context context) {
        super(context);
        this.scrollDisabled = false;
        this.bridgeClient = new JsBridgeWebViewClient();
        this.chromeClient = new JsBridgeChromeClient();
        this.pendingCallbacks = new HashMap<String, PendingCallback>();
        this.callbackCounter = 0L;
        this.lastOrientation = -1;
        // Registered at construction so replies from evaluateWithCallback can always be
        // dispatched.
        this.registerBridgeObject("__jsresponse", new JsResponseHandler());
        // Focusable in touch mode, so the requestFocus call in the touch listener can succeed.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    // Down and up request focus and then fall through to gesture handling.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if(!v.hasFocus()) {
                            v.requestFocus();
                        }
                    case MotionEvent.ACTION_MOVE:
                    default:
                        // The event is consumed when the gesture detector consumes it, or when it
                        // is a move while scrolling is disabled; consuming moves is what blocks
                        // scrolling.
                        return gestureDetector.onTouchEvent(event) || (scrollDisabled && event.getAction() == MotionEvent.ACTION_MOVE);
                }
            }
        });
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Calls super because this class overrides both setters to forward elsewhere; only these
        // two calls install the bridge clients on the WebView.
        super.setWebViewClient(this.bridgeClient);
        super.setWebChromeClient(this.chromeClient);
    }

    /**
     * Final, so the call from the constructor can't reach a subclass override.
     */
    final void registerBridgeObject(String name, BridgeMethodHandler handler) {
        this.bridgeClient.registerObject(name, handler);
    }

    /**
     * Does not replace the installed bridge client; the given client is passed to its setDelegate.
     * The bridge URL check still runs first.
     */
    public void setWebViewClient(WebViewClient client) {
        this.bridgeClient.setDelegate(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        this.chromeClient.setDelegate(client);
    }

    /**
     * Besides hiding scroll bars and zoom, sets the flag that makes the touch listener swallow
     * move events, which is what actually stops scrolling.
     */
    void disableScrolling() {
        this.scrollDisabled = true;
        this.setHorizontalScrollBarEnabled(false);
        this.setHorizontalScrollbarOverlay(false);
        this.setVerticalScrollBarEnabled(false);
        this.setVerticalScrollbarOverlay(false);
        this.getSettings().setSupportZoom(false);
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    void disableLongClick() {
        this.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Must follow setOnLongClickListener, because setting a listener makes the view
        // long-clickable again.
        this.setLongClickable(false);
    }

    public void setJsDialogsEnabled(boolean enabled) {
        this.chromeClient.setDialogsEnabled(enabled);
    }

    @TargetApi(11)
    public void onPause() {
        // Where WebView lacks onPause, the call throws NoSuchMethodError, which is swallowed so
        // callers need no version check.
        try {
            super.onPause();
        } catch (NoSuchMethodError e) {
        }

    }

    @TargetApi(11)
    public void onResume() {
        try {
            super.onResume();
        } catch (NoSuchMethodError e) {
        }

    }

    public void destroy() {
        super.destroy();
        // Drops all handlers, including __jsresponse, so later bridge requests report the object
        // as not found.
        this.bridgeClient.clearRegisteredObjects();
    }

    void runJavaScript(String script) {
        // Fire-and-forget: the script runs in the current page and no value comes back.
        super.loadUrl("javascript:" + script);
    }

    // The result is reported back through an ap-jsbridge request to __jsresponse,
    // or as TIMEOUT if none arrives within 10 seconds.
    void evaluateWithCallback(String script, JsResponseCallback callback) {
        // Ids run "0", "1", "2", and so on, unique for the life of this view.
        String callId = Long.toString(this.callbackCounter++);
        PendingCallback pending = new PendingCallback();
        pending.callback = callback;
        pending.timeoutTask = new Runnable() {
            public void run() {
                PendingCallback timedOut = pendingCallbacks.remove(callId);
                // Null when the reply already removed the entry; then the timeout does nothing.
                if(timedOut != null) {
                    timedOut.callback.onResult(JsResponseCallback.CallbackFailure.TIMEOUT);
                }

            }
        };
        // Stored before the script is loaded, so a reply can always find its entry.
        this.pendingCallbacks.put(callId, pending);
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("setTimeout(function() {");
        builder.append("var r;");
        // JSONObject.quote makes the script a string literal, so eval sees the exact text; if eval
        // throws, no iframe is created and the caller gets TIMEOUT.
        builder.append("r=eval(").append(JSONObject.quote(script)).append(");");
        // Setting the iframe's src makes the WebView request the bridge URL, and
        // shouldInterceptRequest catches it. The iframe is detached right after it is appended.
        builder.append("var iframe = document.createElement(\'iframe\');");
        // The result goes back as a UTF-8 percent-encoded JSON query that handleRequest parses and
        // reads as "arg". An undefined result stringifies to {}, so the callback receives null.
        builder.append("iframe.setAttribute(\'src\', \'ap-jsbridge://__jsresponse/").append(callId).append("?\' + encodeURIComponent(JSON.stringify({'arg':r})));");
        builder.append("document.documentElement.appendChild(iframe);");
        builder.append("iframe.parentNode.removeChild(iframe);");
        builder.append("iframe = null;");
        builder.append("}, 0);");
        super.loadUrl(builder.toString());
        // Scheduled after the load, at 10 000 ms, on this view's message queue.
        this.postDelayed(pending.timeoutTask, 10000L);

    }

    // Exposes the screen orientation as window.orientation and fires orientationchange when it changes.
    private void updateOrientation() {
        int rotation = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int orientation = -1;
        // For example, landscape with rotation 270 gives -90, and portrait with rotation 180 gives
        // 180.
        switch(this.getContext().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                switch(rotation) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                        orientation = 180;
                        break;
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_270:
                        orientation = 0;
                        break;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                switch(rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        orientation = 90;
                        break;
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        orientation = -90;
                }
        }

        // Still -1 only when the configuration is neither portrait nor landscape, or the rotation
        // matched no case; rotation alone then decides, for example ROTATION_270 gives -90.
        if(orientation == -1) {
            switch(rotation) {
                case Surface.ROTATION_90:
                    orientation = 90;
                    break;
                case Surface.ROTATION_180:
                    orientation = 180;
                    break;
                case Surface.ROTATION_270:
                    orientation = -90;
                    break;
                case Surface.ROTATION_0:
                    orientation = 0;
            }
        }

        // Only a change runs script, so repeated resizes at one orientation do not fire
        // orientationchange again.
        if(orientation != this.lastOrientation) {
            this.lastOrientation = orientation;
            // For example, 90 makes window.orientation return 90 and dispatches one bubbling,
            // non-cancelable orientationchange event.
            this.runJavaScript("window.__defineGetter__(\'orientation\',function(){return " + orientation + ";});(function(){ var e = document.createEvent(\'Events\');e.initEvent(\'orientationchange\',true,false);window.dispatchEvent(e);})();");
        }

    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.updateOrientation();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size changes are how this view notices rotations after it is attached.
        this.updateOrientation();
    }
}
