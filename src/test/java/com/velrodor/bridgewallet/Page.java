/*
 * Drives a fresh Host for each test and converts between short JSON steps and the messages the
 * page would receive. run parses each step with org.json, which accepts unquoted keys and single
 * quotes. It passes the step to host.step and turns every returned message into one readable
 * string; listen is built from run with addListener calls. Plugin calls are counted so that
 * listener replies, which carry only a callback id, can be named by their event.
 */
package com.velrodor.bridgewallet;

import com.velrodor.bridgewallet.start.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's side of the bridge in tests: steps as the start reads them, and what the page receives
 * written as "event {data}", "method {data}" or "method rejected: message".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Page {
    protected Host host;
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Counts plugin calls made so far in this test. JUnit builds a new instance for each test, so
     * the count restarts at 0.
     */
    private int calls;

    @Before
    public void startApp() {
        host = new Host();
    }

    @After
    public void stopApp() {
        host.close();
    }

    protected void listen(String plugin, String... events) throws Exception {
        for (String event : events) run("{plugin:'" + plugin + "',method:'addListener',options:{eventName:'" + event + "'}}");
    }

    protected List<String> run(String... steps) throws Exception {
        List<String> received = new ArrayList<>();
        for (String step : steps) {
            JSONObject json = new JSONObject(step);
            if (json.has("plugin")) {
                calls++;
                if (json.getString("method").equals("addListener")) {
                    // Keyed by the call's ordinal as a string. This works only while the host
                    // numbers plugin calls 1, 2, 3 in the order they are posted here: if the third
                    // call of a test is addListener, its events are looked up under "3".
                    listeners.put(String.valueOf(calls), json.getJSONObject("options").getString("eventName"));
                }
            }
            for (JSONObject message : host.step(json)) {
                String method = message.getString("methodName");
                // Listener events come back with methodName addListener, so their callbackId is
                // mapped back to the event name registered for it; other replies keep their own
                // method name.
                String name = method.equals("addListener") ? listeners.get(message.getString("callbackId")) : method;
                JSONObject data = message.optJSONObject("data");
                if (!message.getBoolean("success")) {
                    received.add(name + " rejected: " + message.getJSONObject("error").getString("message"));
                } else {
                    // org.json's toString escapes / as \/, so it is undone to keep expected URLs
                    // readable. A reply without data is just its name, as with "close".
                    received.add(data == null ? name : name + " " + data.toString().replace("\\/", "/"));
                }
            }
        }
        return received;
    }
}
