/*
 * Every override branches on instanceof CapacitorWebView. Loading a partner WebView sets the
 * static partner, through which progress, commit, follow, httpError and error are played until
 * destroy clears it. Each navigation starts a fresh Rhino scope, so page script state is lost on a
 * followed link.
 */
package com.velrodor.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's engine, a renderer that Robolectric does not run. Shadows every WebView
 * (robolectric.properties names it). Capacitor's own WebView: it records each script that the bridge
 * evaluates, which is what the bridge sends the page. Any other WebView (the partner WebView): a load
 * or a followed link starts a new page, whose script state runs in Rhino, and the host's steps play
 * what its load then reports to the WebViewClient and WebChromeClient. evaluateJavascript runs the
 * script in that page and answers with the JSON of its result, as a WebView does.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    public static final List<String> bridgeScripts = Collections.synchronizedList(new ArrayList<>());
    /** The partner WebView that loaded last, until it is destroyed. */
    public static WebViewEngine partner;

    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String url;
    private Scriptable page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!(view instanceof CapacitorWebView)) {
            partner = this;
            navigate(url);
        }
    }

    @Implementation
    @Override
    protected String getUrl() {
        return view instanceof CapacitorWebView ? super.getUrl() : url;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Capacitor's scripts are only recorded and their callback never runs, unlike a real
        // WebView, which runs the script and passes on its result.
        if (view instanceof CapacitorWebView) {
            bridgeScripts.add(script);
        } else if (callback != null) {
            String value = run(script);
            main.post(() -> callback.onReceiveValue(value));
        }
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        if (partner == this) partner = null;
    }

    private void navigate(String url) {
        this.url = url;
        Context cx = enter();
        try {
            page = cx.initStandardObjects();
            page.put("window", page, page);
        } finally {
            Context.exit();
        }
        // A load reports only onPageStarted by itself, unlike a real WebView. Progress and commit
        // come only from explicit calls, and onPageFinished never comes.
        main.post(() -> getWebViewClient().onPageStarted(view, url, null));
    }

    /** Runs a script in the current page; returns its result as JSON, "null" when it throws. */
    public String run(String script) {
        Context cx = enter();
        try {
            Object result = cx.evaluateString(page, script, url, 1, null);
            Object json = NativeJSON.stringify(cx, page, result, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            return "null";
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }

    public void progress(int progress) {
        getWebChromeClient().onProgressChanged(view, progress);
    }

    public void commit() {
        getWebViewClient().onPageCommitVisible(view, url);
    }

    /** The page follows a link: the app may take it, else the WebView loads it. */
    @SuppressWarnings("deprecation")
    public void follow(String target, boolean legacyCallback) {
        boolean taken = legacyCallback
                ? getWebViewClient().shouldOverrideUrlLoading(view, target)
                : getWebViewClient().shouldOverrideUrlLoading(view, request(target, true));
        if (!taken) navigate(target);
    }

    public void httpError(int statusCode, String reason, boolean mainFrame) {
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", statusCode, reason, null, null);
        getWebViewClient().onReceivedHttpError(view, request(url, mainFrame), response);
    }

    /** A load error; legacyCallback uses the callback that carries no frame. */
    @SuppressWarnings("deprecation")
    public void error(int code, String description, boolean mainFrame, boolean legacyCallback) {
        if (legacyCallback) {
            getWebViewClient().onReceivedError(view, code, description, url);
            return;
        }
        getWebViewClient().onReceivedError(view, request(url, mainFrame), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        });
    }

    private static WebResourceRequest request(String target, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(target); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
