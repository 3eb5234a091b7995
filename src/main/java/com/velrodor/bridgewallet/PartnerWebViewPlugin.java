/*
 * Shows a partner web page in a panel anchored to the bottom of the screen, on top of the app's
 * own web view, and reports what happens there to JavaScript listeners as events. open reads the
 * options, then on the UI thread showWebView removes any earlier panel and builds a container
 * holding an optional dismiss header, a WebView and a hidden overlay before loading the URL. The
 * panel stays invisible until load progress, the first visible commit or an eight-second fallback
 * reveals it. handleUrl routes each navigation: it closes the panel on a configured substring or
 * hands non-http links to other apps, and a page whose URL contains "checkout/result" is polled
 * for a payment status before the panel closes. Teardown runs through closeInternal and
 * clearExisting, which reset the shared flags and cancel pending handler callbacks so that a later
 * open starts from a clean state.
 */
package com.velrodor.bridgewallet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript side uses this name to call open and close and to listen for the "visible",
 * "navigation", "paymentStatus", "loadFailed" and "closed" events.
 */
@CapacitorPlugin(name = "PartnerWebView")
public class PartnerWebViewPlugin extends Plugin {
    private static final String TAG = "PartnerWebView";
    /**
     * Used when heightRatio is missing or outside (0, 1]; a ratio of exactly 1.0 is kept and means
     * full screen.
     */
    private static final double DEFAULT_HEIGHT_RATIO = 0.85;
    /**
     * Shows the hidden panel anyway once this delay passes, if neither load progress nor a page
     * commit has shown it first.
     */
    private static final long VISIBILITY_FALLBACK_MS = 8000;
    /**
     * Unlike the three configurable substrings, a match here does not close the panel; it starts
     * the payment status poll.
     */
    private static final String RESULT_URL_SUBSTRING = "checkout/result";
    /**
     * How long the "Returning to wallet..." overlay stays up before "paymentStatus" and "closed"
     * fire.
     */
    private static final int RESULT_OVERLAY_DURATION_MS = 3000;
    /**
     * Counts retries after the first check, so at most 7 evaluations run, with the retries spread
     * over about 6 × 350 = 2100 ms.
     */
    private static final int RESULT_CHECK_MAX_ATTEMPTS = 6;
    private static final int RESULT_CHECK_RETRY_MS = 350;

    private FrameLayout container;
    private WebView webView;
    /**
     * An empty value disables that match in handleUrl.
     */
    private String closeUrlSubstring = "";
    private String successUrlSubstring = "";
    private String cancelUrlSubstring = "";
    /**
     * Makes sure "visible" fires only once per panel; showWebView resets it, not clearExisting.
     */
    private boolean hasShown = false;
    /**
     * One main-looper handler carries the visibility fallback, the poll retries and the delayed
     * result close; cancelling removes callbacks by reference, so the fields must hold the
     * runnable that is currently posted.
     */
    private final Handler visibilityHandler = new Handler(Looper.getMainLooper());
    private Runnable visibilityFallback;
    /**
     * resultHandled stops polling once a status is found; resultChecking keeps a second commit of
     * the result page from starting a parallel poll.
     */
    private boolean resultHandled = false;
    private boolean resultChecking = false;
    private int resultCheckAttempts = 0;
    private TextView resultOverlay;
    private Runnable resultCloseRunnable;
    private Runnable resultRetryRunnable;
    /**
     * Only the first main-frame failure produces "loadFailed", because that failure closes the
     * panel.
     */
    private boolean loadFailedHandled = false;
    private boolean emitNavigationEvents = false;

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url is required");
            return;
        }

        // For example, 0 or 1.5 becomes 0.85.
        double heightRatio = call.getDouble("heightRatio", DEFAULT_HEIGHT_RATIO);
        if (heightRatio <= 0.0 || heightRatio > 1.0) {
            heightRatio = DEFAULT_HEIGHT_RATIO;
        }

        String closeSubstring = call.getString("closeUrlSubstring", "");
        String successSubstring = call.getString("successUrlSubstring", "");
        String cancelSubstring = call.getString("cancelUrlSubstring", "");
        String dismissButtonText = call.getString("dismissButtonText", "");
        Boolean emitNavigationEvents = call.getBoolean("emitNavigationEvents", false);
        // Final copies so the UI-thread lambda can capture them; Boolean.TRUE.equals also turns a
        // null into false.
        double finalHeightRatio = heightRatio;
        boolean finalEmitNavigationEvents = Boolean.TRUE.equals(emitNavigationEvents);

        // View work has to run on the UI thread, so the call resolves or rejects from inside the
        // lambda.
        getActivity().runOnUiThread(() -> {
            try {
                showWebView(
                    url,
                    finalHeightRatio,
                    closeSubstring,
                    successSubstring,
                    cancelSubstring,
                    dismissButtonText,
                    finalEmitNavigationEvents
                );
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Failed to open PartnerWebView", e);
            }
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Emits "closed" with reason "closed" only if a panel exists; with nothing open the
            // call still resolves, but no event fires.
            closeInternal("closed", null, true);
            call.resolve();
        });
    }

    private void showWebView(
        String url,
        double heightRatio,
        String closeSubstring,
        String successSubstring,
        String cancelSubstring,
        String dismissButtonText,
        boolean emitNavigationEvents
    ) {
        // A second open replaces the first panel without emitting "closed" for it.
        clearExisting();

        // Null becomes empty, which turns that match off.
        closeUrlSubstring = closeSubstring == null ? "" : closeSubstring.trim();
        successUrlSubstring = successSubstring == null ? "" : successSubstring.trim();
        cancelUrlSubstring = cancelSubstring == null ? "" : cancelSubstring.trim();
        this.emitNavigationEvents = emitNavigationEvents;
        String trimmedDismissButtonText = dismissButtonText == null ? "" : dismissButtonText.trim();

        // The panel is added as a sibling of the Capacitor web view, inside that view's parent.
        ViewGroup root = (ViewGroup) getBridge().getWebView().getParent();
        boolean isFullScreen = heightRatio >= 1.0;
        // Before the first layout pass the parent can report 0, so the screen height stands in for
        // it.
        int parentHeight = root.getHeight();
        if (parentHeight <= 0) {
            parentHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        }
        // For example, a 2000 px parent at 0.85 gives 1700 px; a ratio of 1.0 uses MATCH_PARENT
        // instead.
        int height = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Math.round(parentHeight * heightRatio);

        container = new FrameLayout(getActivity());
        ViewGroup.LayoutParams params;
        // Bottom gravity needs layout params that match the parent's type; other parent types have
        // no gravity, so setY moves the panel down by hand, for example 2000 − 1700 = 300 px.
        if (root instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            );
            layoutParams.gravity = Gravity.BOTTOM;
            params = layoutParams;
        } else if (root instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            );
            layoutParams.gravity = Gravity.BOTTOM;
            params = layoutParams;
        } else {
            params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            );
            if (!isFullScreen) {
                container.setY(parentHeight - height);
            }
        }
        container.setLayoutParams(params);
        container.setBackgroundColor(Color.WHITE);
        // The panel starts hidden and fully transparent, and showContainer fades it in.
        container.setVisibility(View.INVISIBLE);
        container.setAlpha(0f);

        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The header exists only for non-blank text; tapping it closes the panel with reason
        // "dismiss" and the URL currently loaded.
        if (!TextUtils.isEmpty(trimmedDismissButtonText)) {
            TextView dismissButton = new TextView(getActivity());
            int horizontalPadding = dpToPx(16);
            int headerHeight = dpToPx(80);
            LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                headerHeight
            );
            dismissButton.setLayoutParams(
                dismissParams
            );
            dismissButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            dismissButton.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            dismissButton.setText(trimmedDismissButtonText);
            dismissButton.setTextColor(0xFF0B57D0);
            dismissButton.setTextSize(16f);
            dismissButton.setPaintFlags(dismissButton.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            dismissButton.setBackgroundColor(Color.WHITE);
            dismissButton.setOnClickListener(view -> {
                String currentUrl = webView != null ? webView.getUrl() : null;
                closeInternal("dismiss", currentUrl, true);
            });
            contentLayout.addView(dismissButton);
        }

        webView = new WebView(getActivity());
        // A height of 0 with weight 1 makes the WebView fill whatever space the header leaves.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        );
        webView.setLayoutParams(webParams);

        WebSettings settings = webView.getSettings();
        // The partner page gets JavaScript and DOM storage, but no file or content-provider
        // access.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        // Reset before the fallback is posted so that this panel can be revealed once.
        hasShown = false;
        // The fallback reads the webView field when it runs; clearExisting removes it before that
        // field is cleared.
        visibilityFallback = () -> showContainer("timeout", webView.getUrl());
        visibilityHandler.postDelayed(visibilityFallback, VISIBILITY_FALLBACK_MS);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reveals the panel early once loading reaches 70%, without waiting for the
                // commit.
                if (newProgress >= 70) {
                    showContainer("progress", view.getUrl());
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                return handleUrl(targetUrl);
            }

            @Override
            public void onPageStarted(WebView view, String targetUrl, Bitmap favicon) {
                // Emitted only when emitNavigationEvents was requested.
                emitNavigationEvent("pageStarted", targetUrl);
            }

            @Override
            public void onPageCommitVisible(WebView view, String targetUrl) {
                // The first visible paint reveals the panel, then checks whether this is the
                // result page.
                showContainer("commit", targetUrl);
                maybeHandleResultPage(targetUrl);
            }

            @Override
            public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
            ) {
                // Errors from subresources are ignored; only main-frame failures, or ones with no
                // request, close the panel.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                // With no response the code is 0, which is below 400 and so is not reported.
                int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                if (statusCode >= 400) {
                    handleLoadFailure(statusCode, errorResponse != null ? errorResponse.getReasonPhrase() : null, view.getUrl());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                String description = error != null ? error.getDescription().toString() : null;
                // Code 0 leaves statusCode out of the "loadFailed" payload.
                handleLoadFailure(0, description, view.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older callback carries no frame information, so every error it reports
                // closes the panel.
                handleLoadFailure(errorCode, description, failingUrl);
            }
        });

        // Added to the container after the content so it is drawn on top; it stays GONE until a
        // payment status arrives.
        resultOverlay = new TextView(getActivity());
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        overlayParams.gravity = Gravity.CENTER;
        resultOverlay.setLayoutParams(overlayParams);
        resultOverlay.setVisibility(View.GONE);
        resultOverlay.setText("Returning to wallet...");
        resultOverlay.setGravity(Gravity.CENTER);
        resultOverlay.setTextSize(24f);
        resultOverlay.setTextColor(Color.WHITE);
        resultOverlay.setBackgroundColor(0xAA000000);
        loadFailedHandled = false;

        contentLayout.addView(webView);
        container.addView(contentLayout);
        container.addView(resultOverlay);
        // The container is attached before loadUrl so that the callbacks find their views in
        // place.
        root.addView(container);
        webView.loadUrl(url);
    }

    private int dpToPx(int dp) {
        // For example, at density 2.75, 16 dp becomes 44 px.
        return Math.round(dp * getActivity().getResources().getDisplayMetrics().density);
    }

    /**
     * Checks success, then cancel, then close, each only if set, and the first match wins: a URL
     * that contains both the success and cancel substrings closes as "success".
     */
    private boolean handleUrl(String url) {
        if (url == null) return false;

        if (!TextUtils.isEmpty(successUrlSubstring) && url.contains(successUrlSubstring)) {
            closeInternal("success", url, true);
            return true;
        }

        if (!TextUtils.isEmpty(cancelUrlSubstring) && url.contains(cancelUrlSubstring)) {
            closeInternal("cancel", url, true);
            return true;
        }

        if (!TextUtils.isEmpty(closeUrlSubstring) && url.contains(closeUrlSubstring)) {
            closeInternal("completed", url, true);
            return true;
        }

        // Only allow http/https inside the partner webview.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // The event is sent before the launch attempt, so it fires even when no app takes the
            // link.
            emitNavigationEvent("externalApp", url);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException | FileUriExposedException e) {
                // Ignore if no handler is available, the handler is protected or the link is a local file.
            }
            // Returns true even when the launch fails, so a non-http URL never loads inside the
            // panel.
            return true;
        }

        // False lets the WebView load http and https pages itself.
        return false;
    }

    /**
     * Cancels the posted callbacks first so that none of them runs against a destroyed view, then
     * destroys the WebView and detaches the container; no event is emitted here.
     */
    private void clearExisting() {
        cancelVisibilityFallback();
        cancelResultHandlers();
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        resultOverlay = null;
        emitNavigationEvents = false;
        if (container != null) {
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                parent.removeView(container);
            }
            container = null;
        }
        resultHandled = false;
        resultChecking = false;
        resultCheckAttempts = 0;
        loadFailedHandled = false;
    }

    /**
     * Sends a "navigation" event with the given type ("pageStarted" or "externalApp") and the URL
     * when there is one.
     */
    private void emitNavigationEvent(String type, String url) {
        if (!emitNavigationEvents) {
            return;
        }
        JSObject payload = new JSObject();
        payload.put("type", type);
        if (url != null) {
            payload.put("url", url);
        }
        notifyListeners("navigation", payload);
    }

    /**
     * Whichever of "progress", "commit" or "timeout" comes first reveals the panel and names
     * itself in the payload; later calls do nothing.
     */
    private void showContainer(String reason, String url) {
        if (hasShown) return;
        hasShown = true;
        cancelVisibilityFallback();

        if (container != null) {
            container.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 so the fade always starts from transparent.
            container.setAlpha(0f);
            container.animate()
                .alpha(1f)
                .setDuration(200)
                .start();
        }

        JSObject payload = new JSObject();
        if (reason != null) payload.put("reason", reason);
        if (url != null) payload.put("url", url);
        notifyListeners("visible", payload);
    }

    private void cancelVisibilityFallback() {
        if (visibilityFallback != null) {
            visibilityHandler.removeCallbacks(visibilityFallback);
            visibilityFallback = null;
        }
    }

    /**
     * Polling starts once per result page visit; the two flags keep repeated commits from
     * restarting it.
     */
    private void maybeHandleResultPage(String url) {
        if (url == null || !url.contains(RESULT_URL_SUBSTRING)) {
            return;
        }
        if (resultHandled || resultChecking) {
            return;
        }
        resultChecking = true;
        resultCheckAttempts = 0;
        runResultCheck(url);
    }

    private void runResultCheck(String url) {
        // Stops polling once the panel is closed or a status has already been handled.
        if (webView == null || resultHandled) {
            resultChecking = false;
            return;
        }

        // Reads window.SERVER_PARAMS.checkout.paymentStatus, giving null if any level is missing,
        // and returns it as a JSON string; an exception comes back as an error field instead.
        final String script =
            "(function(){"
            + "try{"
            + "var status=(window.SERVER_PARAMS&&window.SERVER_PARAMS.checkout&&window.SERVER_PARAMS.checkout.paymentStatus)||null;"
            + "return JSON.stringify({paymentStatus:status});"
            + "}catch(e){return JSON.stringify({error:String(e)});}"
            + "})();";

        // The callback receives the script's result JSON-encoded, so a returned string arrives
        // wrapped in quotes with escaped contents, and normalizeJsResult unwraps it.
        webView.evaluateJavascript(script, value -> {
            String normalized = normalizeJsResult(value);
            String paymentStatus = null;

            if (normalized != null) {
                try {
                    JSONObject json = new JSONObject(normalized);
                    // A JSON null status means the page has not set it yet; keep retrying.
                    paymentStatus = json.isNull("paymentStatus") ? null : json.optString("paymentStatus", null);
                } catch (JSONException e) {
                    Log.d(TAG, "Failed to parse payment status: " + e.getMessage());
                }
            }

            // An error result has no paymentStatus, so it is retried just like a null status; an
            // empty string is also retried.
            if (paymentStatus != null && !paymentStatus.isEmpty()) {
                resultHandled = true;
                resultChecking = false;
                showResultOverlayAndClose(paymentStatus, url);
                return;
            }

            // The runnable is stored so that cancelResultHandlers can remove it if the panel
            // closes first.
            if (resultCheckAttempts < RESULT_CHECK_MAX_ATTEMPTS) {
                resultCheckAttempts++;
                resultRetryRunnable = () -> runResultCheck(url);
                visibilityHandler.postDelayed(resultRetryRunnable, RESULT_CHECK_RETRY_MS);
            } else {
                // After the last attempt polling stops silently and the panel stays open.
                resultChecking = false;
            }
        });
    }

    /**
     * Turns an empty result, "null" or "undefined" into null, and unwraps a quoted string:
     * "{\"paymentStatus\":\"paid\"}" becomes {"paymentStatus":"paid"}. Only the backslash and
     * quote escapes are undone.
     */
    private String normalizeJsResult(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equals(trimmed) || "undefined".equals(trimmed)) {
            return null;
        }
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1)
                .replace("\\\\", "\\")
                .replace("\\\"", "\"");
        }
        return trimmed;
    }

    private void showResultOverlayAndClose(String paymentStatus, String url) {
        // If the panel has already closed, no overlay is shown and no events fire.
        if (container == null) return;
        getActivity().runOnUiThread(() -> {
            if (resultOverlay != null) {
                resultOverlay.setAlpha(0f);
                resultOverlay.setVisibility(View.VISIBLE);
                resultOverlay.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start();
            }

            // After the delay, "paymentStatus" fires first and then "closed" with reason "result".
            resultCloseRunnable = () -> {
                JSObject payload = new JSObject();
                payload.put("paymentStatus", paymentStatus);
                if (url != null) payload.put("url", url);
                notifyListeners("paymentStatus", payload);
                closeInternal("result", url, true);
            };
            // If the panel is dismissed during this delay, clearExisting removes this runnable, so
            // no "paymentStatus" event fires.
            visibilityHandler.postDelayed(resultCloseRunnable, RESULT_OVERLAY_DURATION_MS);
        });
    }

    private void cancelResultHandlers() {
        if (resultRetryRunnable != null) {
            visibilityHandler.removeCallbacks(resultRetryRunnable);
            resultRetryRunnable = null;
        }
        if (resultCloseRunnable != null) {
            visibilityHandler.removeCallbacks(resultCloseRunnable);
            resultCloseRunnable = null;
        }
    }

    private void handleLoadFailure(int statusCode, String description, String url) {
        // "loadFailed" comes before "closed" with reason "error"; only the first failure reports.
        if (loadFailedHandled) return;
        loadFailedHandled = true;

        JSObject payload = new JSObject();
        if (statusCode != 0) {
            payload.put("statusCode", statusCode);
        }
        if (description != null) {
            payload.put("description", description);
        }
        if (url != null) {
            payload.put("url", url);
        }
        notifyListeners("loadFailed", payload);

        closeInternal("error", url, true);
    }

    private void closeInternal(String reason, String url, boolean notify) {
        // With no panel open nothing happens, so repeated closes emit "closed" only once.
        if (webView == null && container == null) {
            return;
        }
        clearExisting();
        // A false notify tears the panel down silently; every caller shown passes true.
        if (!notify) {
            return;
        }
        JSObject payload = new JSObject();
        if (reason != null) payload.put("reason", reason);
        if (url != null) payload.put("url", url);
        notifyListeners("closed", payload);
    }
}
