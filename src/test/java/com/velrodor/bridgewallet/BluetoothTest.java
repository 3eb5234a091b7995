/*
 * Checks the Bluetooth plugin end to end through the page bridge, with stub terminals and
 * simulated time. Each test scripts page calls and host steps and compares the resulting bridge
 * messages, written as strings such as "onConnected {...}". The tests cover permission checks,
 * threshold-based auto-connect, RSSI smoothing, auto-disconnect, explicit disconnect, and
 * Bluetooth being switched off.
 */
package com.velrodor.bridgewallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BluetoothTest extends Page {
    /**
     * Fixed addresses that let the tests look up stub terminals through host.terminal.
     */
    private static final String A = "00:00:00:00:00:0A";
    private static final String B = "00:00:00:00:00:0B";
    private static final String CONNECT = "{plugin:'Bluetooth',method:'connect',options:{playerNumber:'4711'}}";
    private static final String CHECK = "{plugin:'Bluetooth',method:'checkPermission'}";
    /**
     * Left open at the end so each use can append its own rssi field and closing brace.
     */
    private static final String READER_A = "{host:'terminal',address:'" + A + "',name:'MTS-A',kind:'CARDREADER-2',assetNumber:4000000000,sasSerialNumber:'SAS-9'";
    /**
     * The asset number 4000000000 is above the signed 32-bit maximum, so this also checks
     * MTSService's unsigned decoding.
     */
    private static final String CONNECTED_A = "onConnected {\"terminalKind\":\"CARDREADER-2\",\"assetNumber\":4000000000,\"sasSerialNumber\":\"SAS-9\"}";

    private static final String[] EVENTS = { "onConnected", "onDiscoveredRSSIChange", "onConnectedRSSIChange", "onDisconnected" };

    /**
     * The app counts as bound while the shadow application holds any service connection.
     */
    private boolean serviceBound() {
        return !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty();
    }

    @Test
    public void checkPermissionAsksForThisApiLevelsPermissionsThenChecksBluetooth() throws Exception {
        // An empty result means the call stays open while the permission dialog is up.
        assertEquals(List.of(), run(CHECK));
        assertEquals(Set.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION),
                Set.of(shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions));
        assertEquals(List.of("checkPermission rejected: Permission denied."), run("{host:'permission',grant:false}"));
        assertEquals(List.of("checkPermission"), run(CHECK, "{host:'permission',grant:true}"));
        // The permissions were granted a line earlier, so this check fails on the missing LE
        // feature without opening a dialog.
        assertEquals(List.of("checkPermission rejected: Bluetooth is not supported."), run("{host:'device',bluetoothLE:false}", CHECK));
    }

    @Test
    public void checkPermissionRejectsWithoutABluetoothAdapter() throws Exception {
        // The device step comes first because Host refuses to change Bluetooth support once the
        // app has started.
        assertEquals(List.of("checkPermission rejected: Bluetooth is not available."),
                run("{host:'device',bluetooth:false}", CHECK, "{host:'permission',grant:true}"));
    }

    @Test
    public void connectTakesOneTerminalAtTheDefaultThresholdAndReportsACardReader() throws Exception {
        listen("Bluetooth", EVENTS);
        // Seen in one round of advertising: A below the default -50, then B and C above it.
        run(READER_A + ",rssi:-51}", "{host:'terminal',address:'" + B + "',kind:'CARDREADER-1',assetNumber:7,sasSerialNumber:'S7',rssi:-50}",
                "{host:'terminal',address:'00:00:00:00:00:0C',rssi:-30}", CONNECT);
        // In the 500 ms step, A is advertised first but is below -50, B passes at exactly -50 and
        // takes the link, and C is then refused because a link is already open.
        assertTrue(run("{host:'clock',ms:500}").contains("onConnected {\"terminalKind\":\"CARDREADER-1\",\"assetNumber\":7,\"sasSerialNumber\":\"S7\"}"));
        assertTrue(host.terminal(B).connected());
        assertFalse(host.terminal(A).connected() || host.terminal("00:00:00:00:00:0C").connected());
        assertEquals("4711", host.terminal(B).playerNumber());
        // A value of 2 is the ordinal byte that MTSService writes for level2.
        assertEquals(Integer.valueOf(2), host.terminal(B).txAttenuationLevel());
        // Scanning stopped once connected: further advertising is not reported.
        assertFalse(run("{host:'clock',ms:2000}").stream().anyMatch(event -> event.startsWith("onDiscovered")));
    }

    @Test
    public void disconnectLetsGoAndALaterConnectStartsAfresh() throws Exception {
        listen("Bluetooth", EVENTS);
        // With no service bound yet there is nothing to let go.
        assertEquals(List.of("disconnect"), run("{plugin:'Bluetooth',method:'disconnect'}"));
        assertTrue(run(CONNECT, READER_A + ",rssi:-40}").contains(CONNECTED_A));
        assertEquals(List.of("disconnect", "onDisconnected {}"), run("{plugin:'Bluetooth',method:'disconnect'}"));
        assertFalse(host.terminal(A).connected());
        // The service is unbound and replaced here; the second connect below binds a fresh
        // instance.
        assertFalse(serviceBound());

        run("{host:'terminal',address:'" + A + "',rssi:-100}", "{host:'terminal',address:'" + B + "',kind:'SLOT-5',rssi:-45}");
        // A terminal without asset or serial characteristics reports only its kind, because the
        // skipped reads add nothing.
        assertTrue(run(CONNECT, "{host:'clock',ms:500}").contains("onConnected {\"terminalKind\":\"SLOT-5\"}"));
        assertTrue(serviceBound());
        // The terminal itself ends the link.
        assertEquals(List.of("onDisconnected {}"), run("{host:'terminal',address:'" + B + "',drop:true}"));
    }

    @Test
    public void discoveredRssiIsSmoothedAndConnectedRssiIsReported() throws Exception {
        listen("Bluetooth", EVENTS);
        assertEquals(List.of("connect", discovered(-80, -80)),
                run("{plugin:'Bluetooth',method:'connect',options:{connectRSSI:-55}}", READER_A + ",rssi:-80}"));
        // Each report moves the smoothed RSSI a quarter of the way to the new reading.
        assertEquals(List.of(discovered(-40, -70)), run(READER_A + ",rssi:-40}"));
        // Smoothing continues from -70 toward -40: -62, -56, then -52, which passes the -55
        // threshold, so the link opens; the first poll comes one second later.
        assertEquals(List.of(discovered(-40, -62), discovered(-40, -56), discovered(-40, -52), CONNECTED_A,
                "onConnectedRSSIChange {\"rssiValue\":\"-40\"}"), run("{host:'clock',ms:3000}"));
    }

    /**
     * Builds the expected discovery message for terminal A only.
     */
    private static String discovered(int rssi, int filteredRSSI) {
        return "onDiscoveredRSSIChange {\"detectedBeacons\":[{\"name\":\"MTS-A\",\"rssi\":" + rssi + ",\"filteredRSSI\":" + filteredRSSI
                + ",\"address\":\"" + A + "\"}]}";
    }

    @Test
    public void aTerminalBelowDisconnectRssiForTheIntervalIsDropped() throws Exception {
        listen("Bluetooth", EVENTS);
        run(CONNECT, READER_A + ",rssi:-40}");
        String weak = READER_A + ",rssi:-91}";
        // Below the default -90 for 3 s; a reading at -90 starts the interval over.
        List<String> events = run(weak, "{host:'clock',ms:2000}", READER_A + ",rssi:-90}", "{host:'clock',ms:1000}", weak, "{host:'clock',ms:3000}");
        assertFalse(events.contains("onDisconnected {}"));
        // The next poll is three seconds after the first weak one, which reaches the interval and
        // ends the link.
        assertEquals(List.of("onConnectedRSSIChange {\"rssiValue\":\"-91\"}", "onDisconnected {}"), run("{host:'clock',ms:1000}"));
        assertFalse(serviceBound());
    }

    @Test
    public void bluetoothSwitchedOffEndsTheLinkButKeepsTheServiceBound() throws Exception {
        listen("Bluetooth", EVENTS);
        run(CONNECT, READER_A + ",rssi:-40}");
        // MTSService posts only its disabled event here, and the page receives nothing, not even
        // during the following three seconds.
        assertEquals(List.of(), run("{host:'bluetooth',enabled:false}", "{host:'clock',ms:3000}"));
        assertFalse(host.terminal(A).connected());
        assertTrue(serviceBound());
    }
}
