/*
 * Drives MainActivity under Robolectric as a scripted device: each JSON step is either a plugin
 * call posted into the bridge's JavaScript interface, or a host action that changes Bluetooth,
 * permissions, terminals, the partner WebView or time. After every step, settle runs both the
 * plugin thread's looper and the main looper, swaps in a fresh MTSService once the app unbinds,
 * and collects the bridge's outgoing scripts as JSON messages. The activity starts lazily on the
 * first call that needs it. Static stub state is reset in the constructor, and close must run at
 * the end because the EventBus is process-wide.
 */
package com.velrodor.bridgewallet.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import com.velrodor.bluetoothplugin.mts.MTSService;
import com.velrodor.bridgewallet.MainActivity;
import com.velrodor.stubs.MtsTerminal;
import com.velrodor.stubs.WebViewEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Android host that the app runs in here: a device with Bluetooth LE, MainActivity under
 * Robolectric, MTSService bound for real, MTS terminals and the WebView engine from stubs/. A page's
 * plugin calls are posted through the real bridge; host steps play what the device, a terminal, the
 * WebView engine, the permission dialog or the clock does. Each step returns what the bridge sent
 * the page meanwhile.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Terminals by address, kept in insertion order so that each advertising round reports them in
     * the order they were first set up.
     */
    private final Map<String, MtsTerminal> terminals = new LinkedHashMap<>();
    private final List<JSONObject> sent = new ArrayList<>();
    private ActivityController<MainActivity> activity;
    private ServiceController<MTSService> service;
    private boolean serviceBound;
    /**
     * Looper of the bridge's plugin thread, set once the activity starts; settle idles it next to
     * the main looper.
     */
    private Looper pluginLooper;
    /**
     * Incremented before use, so the first call carries callbackId "1".
     */
    private int callbackId;

    public Host() {
        // Bluetooth starts on and LE capable; steps may later switch either one off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // As Android does for an app that targets API 24 or later: a file:// Uri in an Intent throws.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // WebViewEngine keeps static state that would otherwise carry over from an earlier Host in
        // the same process.
        WebViewEngine.bridgeScripts.clear();
        WebViewEngine.partner = null;
        // A service instance is ready before the first bind, so the app's bind is answered at
        // once.
        newService();
    }

    public MainActivity activity() throws InterruptedException {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup();
            CountDownLatch latch = new CountDownLatch(1);
            // The plugin thread's Looper can only be read on that thread, so the latch holds this
            // thread until it has been recorded.
            bridge().execute(() -> {
                pluginLooper = Looper.myLooper();
                latch.countDown();
            });
            latch.await();
        }
        return activity.get();
    }

    public Bridge bridge() {
        return activity.get().getBridge();
    }

    /** The partner panel: the view added last over the app's web view. */
    public ViewGroup partnerPanel() {
        ViewGroup root = (ViewGroup) bridge().getWebView().getParent();
        // Takes the parent's last child, so it is only the partner panel while nothing else has
        // been added after it.
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    public MtsTerminal terminal(String address) {
        return terminals.get(address);
    }

    public List<JSONObject> step(JSONObject step) throws Exception {
        // A step with "plugin" is a page call; any other step must carry "host".
        if (step.has("plugin")) {
            call(step.getString("plugin"), step.getString("method"), step.optJSONObject("options"));
        } else {
            hostStep(step.getString("host"), step);
        }
        // Messages that arrive while the step runs are collected and then cleared, so each step
        // returns only its own output.
        settle();
        List<JSONObject> messages = new ArrayList<>(sent);
        sent.clear();
        return messages;
    }

    // What a page posts through Capacitor's bridge (native-bridge.js) to androidBridge.postMessage.
    private void call(String plugin, String method, JSONObject options) throws Exception {
        activity();
        // The bridge's interface object, reached through the shadow WebView rather than through
        // any page script.
        MessageHandler handler = (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options)
                .toString());
    }

    private void hostStep(String kind, JSONObject step) throws Exception {
        switch (kind) {
            case "device":
                // A device without Bluetooth must be chosen before the app starts.
                if (step.has("bluetooth")) {
                    if (activity != null) throw new IllegalStateException("the app has started");
                    // Bluetooth support is read when the app starts, so changing it later would
                    // have no effect; hence the check above.
                    ShadowBluetoothAdapter.setIsBluetoothSupported(step.getBoolean("bluetooth"));
                }
                if (step.has("bluetoothLE")) {
                    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, step.getBoolean("bluetoothLE"));
                }
                break;
            case "bluetooth":
                boolean enabled = step.getBoolean("enabled");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
                // The broadcast reaches MTSService's state receiver once the main looper is idled
                // by settle.
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                break;
            case "permission":
                answerPermissions(step.getBoolean("grant"));
                break;
            case "terminal":
                terminalStep(step);
                break;
            case "clock":
                // Time goes forward in slices of at most one second: for ms 2500 there are three
                // rounds of advertising, then 1000, 1000 and 500 ms of idling.
                for (long left = step.getLong("ms"); left > 0; left -= 1000) {
                    // Terminals advertise once a second.
                    terminals.values().forEach(MtsTerminal::advertise);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
                    settle();
                }
                break;
            case "page":
                pageStep(step);
                break;
            case "dismiss":
                // A tap on the partner panel's header, the text above its WebView.
                View header = ((ViewGroup) partnerPanel().getChildAt(0)).getChildAt(0);
                // Clicks only the TextView in the first position of the panel's first child; any
                // other layout is rejected.
                if (!(header instanceof TextView)) throw new IllegalStateException("no dismiss header is shown");
                header.performClick();
                break;
            default:
                throw new IllegalArgumentException("unknown host step " + kind);
        }
    }

    // The permission dialog answers the way the system does, which also ends the open request.
    private void answerPermissions(boolean grant) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission request is open");
        // One answer per requested permission, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application too makes later permission checks pass, not only this
        // one callback.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Goes through Activity's own dispatch, so the bridge receives the result the same way it
        // would from the real dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    private void terminalStep(JSONObject step) throws Exception {
        activity();
        // The first step for an address creates the terminal; later steps change only the fields
        // they name.
        MtsTerminal terminal = terminals.computeIfAbsent(step.getString("address"), MtsTerminal::new);
        terminal.name = step.optString("name", terminal.name);
        terminal.kind = step.optString("kind", terminal.kind);
        if (step.has("serviceUUID")) terminal.serviceUUID = UUID.fromString(step.getString("serviceUUID"));
        if (step.has("assetNumber")) terminal.assetNumber = step.getLong("assetNumber");
        if (step.has("sasSerialNumber")) terminal.sasSerialNumber = step.getString("sasSerialNumber");
        if (step.has("rssi")) terminal.setRssi(step.getInt("rssi"));
        if (step.optBoolean("drop")) terminal.drop();
        // Each terminal step also advertises once, so a change shows up in the same step if
        // scanning is on.
        terminal.advertise();
    }

    private void pageStep(JSONObject step) throws Exception {
        WebViewEngine page = partner();
        if (step.has("script")) page.run(step.getString("script"));
        if (step.has("link")) page.follow(step.getString("link"), step.optBoolean("legacy"));
        if (step.has("progress")) page.progress(step.getInt("progress"));
        if (step.optBoolean("commit")) page.commit();
        if (step.has("httpError")) page.httpError(step.getInt("httpError"), step.optString("reason", "Error"), step.optBoolean("mainFrame", true));
        // Errors are passed to the page with -2 as their numeric code.
        if (step.has("error")) page.error(-2, step.getString("error"), step.optBoolean("mainFrame", true), step.optBoolean("legacy"));
    }

    private WebViewEngine partner() {
        if (WebViewEngine.partner == null) throw new IllegalStateException("no partner WebView is open");
        return WebViewEngine.partner;
    }

    // Android creates the bound service; Robolectric hands over whatever binder it is given.
    private void newService() {
        // Created but not bound; the shadow returns this binder to every bindService call until it
        // is replaced.
        service = Robolectric.buildService(MTSService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MTSService.class), service.get().onBind(null));
    }

    // Runs what the plugins' thread and the main thread have queued, and collects what the bridge
    // sent the page. A service that the app let go is destroyed, and a new one waits for a bind.
    private void settle() throws JSONException {
        // Three rounds of idling let work that one looper hands to the other, and any reply back,
        // finish within one step.
        for (int round = 0; round < 3; round++) {
            if (pluginLooper != null) shadowOf(pluginLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
        // The service is destroyed only on a bound-to-unbound change, and its replacement makes
        // the next connect start with new state.
        if (serviceBound && !bound) {
            service.destroy();
            newService();
        }
        serviceBound = bound;
        // Locked because scripts may be added to the list off this thread.
        synchronized (WebViewEngine.bridgeScripts) {
            for (String script : WebViewEngine.bridgeScripts) {
                String prefix = "window.Capacitor.fromNative(";
                sent.add(script.startsWith(prefix)
                        ? new JSONObject(script.substring(prefix.length(), script.length() - 1))
                        : new JSONObject().put("script", script));
            }
            WebViewEngine.bridgeScripts.clear();
        }
    }

    /** Lets go of what outlives a run: the app, its services, and the plugins' EventBus subscriptions. */
    public void close() {
        if (activity != null) {
            PluginHandle bluetooth = bridge().getPlugin("Bluetooth");
            // The default EventBus is process-wide, so a subscription left behind would deliver to
            // the destroyed plugin in a later run.
            if (EventBus.getDefault().isRegistered(bluetooth.getInstance())) EventBus.getDefault().unregister(bluetooth.getInstance());
            activity.pause().stop().destroy();
        }
        // The current service instance is destroyed even if the app never bound it.
        service.destroy();
    }
}
