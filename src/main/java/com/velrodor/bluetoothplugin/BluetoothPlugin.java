/*
 * Exposes a Capacitor plugin that checks Bluetooth permissions, binds an MTSService and relays
 * that service's EventBus events to JavaScript listeners. connect registers the plugin on the
 * default EventBus, binds the service and stores the player number and RSSI thresholds. Once the
 * binding completes, onServiceConnected applies the stored service UUID and those thresholds and
 * starts scanning. A connect event from the service requests the terminal kind, writes the saved
 * Tx attenuation level, stops scanning and writes the player number to the beacon. Beacon events
 * then fill onConnectRes until it is complete enough to emit onConnected, while a disconnect event
 * unbinds and stops the service and unregisters from the bus.
 */
package com.velrodor.bluetoothplugin;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.velrodor.bluetoothplugin.mts.MTSBeacon;
import com.velrodor.bluetoothplugin.mts.MTSBeaconEvent;
import com.velrodor.bluetoothplugin.mts.MTSBluetoothConnectionEvent;
import com.velrodor.bluetoothplugin.mts.MTSBluetoothDiscoveryStateEvent;
import com.velrodor.bluetoothplugin.mts.MTSService;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * checkPermission requests these aliases by name and checks their state afterwards, so an alias it
 * lists must be declared here.
 */
@CapacitorPlugin(name = "Bluetooth", permissions={
    @Permission(alias="ACCESS_FINE_LOCATION", strings = {
            android.Manifest.permission.ACCESS_FINE_LOCATION }),
    @Permission(alias="ACCESS_COARSE_LOCATION", strings = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION }),
    @Permission(alias="ACCESS_COARSE_LOCATION", strings = {
            android.Manifest.permission.BLUETOOTH }),
    @Permission(alias="BLUETOOTH_ADMIN", strings = {
            android.Manifest.permission.BLUETOOTH_ADMIN }),
    @Permission(alias ="BLUETOOTH_SCAN", strings = {
            android.Manifest.permission.BLUETOOTH_SCAN }),
    @Permission(alias ="BLUETOOTH_CONNECT", strings = {
            android.Manifest.permission.BLUETOOTH_CONNECT })
})
public class BluetoothPlugin extends Plugin {
    private static final String TAG = "BluetoothPlugin";

    // Picks the alias set by SDK level and stores it in the aliases field, because the callback
    // reads that field again to verify each grant. The call is settled later in
    // checkPermissionCallback, not here.
    @PluginMethod
    public void checkPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and above
            aliases = new String[] {"BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "ACCESS_FINE_LOCATION"};
        } else {
            // Below Android 12
            aliases = new String[] {"ACCESS_COARSE_LOCATION", "ACCESS_FINE_LOCATION"};
        }

        // The string must match the name of the @PermissionCallback method, and the call stays
        // pending until the user answers the prompt.
        requestPermissionForAliases(aliases, call, "checkPermissionCallback");
    }
    // Holds the aliases of the most recent request and is shared with checkPermissionCallback; a
    // second request made before the first callback runs replaces the list that callback checks.
    private String[] aliases;

    // Checks run in a fixed order: the first alias not granted rejects the call, then a missing
    // BLE feature, then a null default adapter. The call resolves only when all three checks pass.
    @PermissionCallback
    private void checkPermissionCallback(PluginCall call) {
        for (String alias : aliases) {
            if (getPermissionState(alias) != PermissionState.GRANTED) {
                call.reject("Permission denied.");
                return;
            }
        }

        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            call.reject("Bluetooth is not supported.");
            return;
        }

        if (bluetoothAdapter == null) {
            call.reject("Bluetooth is not available.");
            return;
        }

        call.resolve();
    }
    // bluetooth
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // mts service
    private MTSService mtsService;
    // Beacon from the latest connect event. disconnect passes it to the service, and the
    // connected-RSSI handler compares incoming events against it.
    private MTSBeacon mtsBeacon;
    // Written to the beacon as card data each time a connect event arrives.
    private String playerNumber;
    // connect replaces both thresholds with the call's options, using -50 and -90 when an option
    // is absent. onServiceConnected reads whatever values are current when it runs.
    private Integer connectRSSI = -50;
    private Integer disconnectRSSI = 100;
    // Set by the terminal-kind event and cleared by emitOnConnected, connect and the disconnect
    // and disabled events. The card-reader readiness check tests its prefix.
    private String connectedTerminalKind;
    // Name of the private SharedPreferences file that holds both the active service UUID and the
    // Tx attenuation level.
    private static String kSharedPreferenceKey = "com.mts.MTSExample";
    static String kMTSPennServiceUUID = "6289B88C-E219-45AA-868E-92286187DEDF";
    static String kMTSResortsServiceUUID = "C1FB6CDA-3F15-4BC0-8A46-8E9C341065F8";
    private static String kActiveServiceUUIDPreferenceKey = "kActiveServiceUUIDPreferenceKey";
    // Used when no UUID is saved under the preference key, so the Penn UUID is active by default.
    private static String kActiveServiceUUIDDefault = kMTSPennServiceUUID;
    private static String kTxAttenLevelPreferenceKey = "kTxAttenLevelPreferenceKey";
    // Used as an index into TxAttenuationLevel.values() on connect, so the default and any stored
    // value must stay within that enum's range.
    private static int kTxAttenLevelPreferenceKeyDefault = 2;

    // On bind, the service is initialized with the stored UUID. Only if that succeeds does it
    // start scanning and receive the thresholds and an auto-disconnect interval of 3. A failed
    // initialize leaves mtsService set but not scanning.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mtsService = ((MTSService.LocalBinder) iBinder).getService();
            Log.i(TAG, "onServiceConnected(): component=" + componentName
                    + " activeServiceUUID=" + activeServiceUUIDString()
                    + " connectRSSI=" + connectRSSI
                    + " disconnectRSSI=" + disconnectRSSI
                    + " playerNumber=" + playerNumber);
            if (!mtsService.initialize(getContext(), activeServiceUUID())) {
                Log.e(TAG, "Failed to initialize MTSService");
            } else {
                Log.v(TAG, "initialized mtsService...");

                // The UUID is assigned to the service field as well as passed to initialize, and
                // it is set before startScanning is called.
                mtsService.mtsServiceUUID = activeServiceUUID();
                Log.i(TAG, "onServiceConnected(): startScanning with mtsServiceUUID=" + mtsService.mtsServiceUUID);
                mtsService.startScanning();

                mtsService.setAutoConnectRSSIThreshold(connectRSSI);
                mtsService.setAutoDisconnectRSSIThreshold(disconnectRSSI);
                mtsService.setAutoDisconnectInterval(3);
                Log.i(TAG, "onServiceConnected(): configured thresholds"
                        + " connectRSSI=" + connectRSSI
                        + " disconnectRSSI=" + disconnectRSSI
                        + " autoDisconnectInterval=3");
            }
        }

        // Android calls this when the bound service is lost unexpectedly. Nulling the reference
        // makes disconnect and emitDiscoveredRSSIChange skip the service.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected(): component=" + componentName);
            mtsService = null;
        }
    };

    private final BroadcastReceiver mtsServiceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    // Resolves immediately. The outcome reaches JavaScript later, as onConnected or onDisconnected
    // listener events.
    @PluginMethod
    public void connect(PluginCall call) {
        Log.i(TAG, "connect(): invoked with activeServiceUUID=" + activeServiceUUIDString());
        //variable setup
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            Log.i(TAG, "connect(): registered default event bus");
        } else {
            Log.i(TAG, "connect(): default event bus already registered");
        }
        Intent intent = new Intent(getContext(), MTSService.class);
        // BIND_AUTO_CREATE creates the service if needed. The boolean only says whether binding
        // started; the service reference arrives through serviceConnection.
        boolean bindResult = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "connect(): bindService returned " + bindResult);
        getContext().registerReceiver(mtsServiceUpdateReceiver, mtsServiceUpdateIntentFilter());
        // Only true when a service is still bound from an earlier connect; clearing it makes a
        // reconnect start with an empty beacon list.
        if (mtsService != null) {
            mtsService.detectedBeacons.clear();
            Log.i(TAG, "connect(): cleared existing detectedBeacons on bound MTSService");
        }

        //get options
        this.playerNumber = call.getString("playerNumber");
        // getInt returns null when the option is absent, and the defaults below cover that case.
        this.connectRSSI = call.getInt("connectRSSI");
        this.disconnectRSSI = call.getInt("disconnectRSSI");
        // Reset so values left from a previous session cannot satisfy the card-reader readiness
        // check.
        this.connectedTerminalKind = null;
        this.onConnectRes = new JSObject();

        // if null set to default
        if (this.connectRSSI == null) this.connectRSSI = -50;
        if (this.disconnectRSSI == null) this.disconnectRSSI = -90;
        Log.i(TAG, "connect(): resolved options playerNumber=" + this.playerNumber
                + " connectRSSI=" + this.connectRSSI
                + " disconnectRSSI=" + this.disconnectRSSI
                + " activeServiceUUID=" + activeServiceUUIDString());
        
        //wait for event
        call.resolve();
    }

    // Resolves at once without waiting. The session is torn down only when the service later posts
    // a disconnect connection event.
    @PluginMethod
    public void disconnect(PluginCall call) {
        // No service is bound before connect's bind completes or after a disconnect event.
        if (mtsService != null) mtsService.disconnect(mtsBeacon);
        call.resolve();
    }

    private static IntentFilter mtsServiceUpdateIntentFilter() {
        return new IntentFilter();
    }

    // UUID.fromString throws IllegalArgumentException if the stored string is not a valid UUID.
    UUID activeServiceUUID() {
        return UUID.fromString(activeServiceUUIDString());
    }

    String activeServiceUUIDString() {
        SharedPreferences sharedPrefs = getContext().getSharedPreferences(kSharedPreferenceKey, Context.MODE_PRIVATE);
        return sharedPrefs.getString(kActiveServiceUUIDPreferenceKey, kActiveServiceUUIDDefault);
    }

    // Runs on the main thread. A connect event sets up the beacon, and a disconnect event tears
    // down the whole session. A disabled event clears only the per-beacon state and keeps the
    // service bound and the bus registration.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MTSBluetoothConnectionEvent connectionEvent) {
        Log.i(TAG, "onMessage(connection): event=" + connectionEvent.connectionEvent
                + " beacon=" + describeBeacon(connectionEvent.mtsBeacon));
        if (connectionEvent.connectionEvent.equals(MTSService.BluetoothConnectionEvent.connect)) {
            Log.i(TAG, "connected event");
            // The answer comes back as a didReceiveTerminalKind beacon event, which may trigger
            // onConnected.
            mtsService.requestTerminalKind(connectionEvent.mtsBeacon);

            // set MTSbeacon? since multiple MTSBeacons could be in service.detectedBeacons
            int savedLevelIntVal = lastTxAttenuationLevel();
            // With the default stored level of 2, this selects the third TxAttenuationLevel
            // constant. A stored value outside the enum's range throws
            // ArrayIndexOutOfBoundsException here.
            MTSService.TxAttenuationLevel attenLevelVal = MTSService.TxAttenuationLevel.values()[savedLevelIntVal];
            mtsService.writeTxAttenuationLevel(attenLevelVal, connectionEvent.mtsBeacon);

            this.mtsBeacon = connectionEvent.mtsBeacon;

            // stop scanning while connected to device such that other devices don't jump second
            mtsService.stopScanning();
            Log.i(TAG, "onMessage(connection): writing playerNumber to beacon=" + describeBeacon(this.mtsBeacon));

            // write card data to connected device (player card)
            mtsService.writeCardDataToBluetooth(playerNumber, mtsBeacon);

        } else if (connectionEvent.connectionEvent.equals(MTSService.BluetoothConnectionEvent.disconnect)) {
            Log.i(TAG, "disconnected event");
            JSObject onDisconnected = new JSObject();
            this.notifyListeners("onDisconnected", onDisconnected);
            // The service is unbound and then stopped, so it does not stay running after this
            // session. The fields below are cleared because the binding and beacon are gone.
            getContext().unbindService(serviceConnection);
            getContext().unregisterReceiver(mtsServiceUpdateReceiver);
            Intent intent = new Intent(getContext(), MTSService.class);
            getContext().stopService(intent);
            mtsService = null;
            mtsBeacon = null;
            connectedTerminalKind = null;
            onConnectRes = new JSObject();

            // After this, the next connect must register again, which its isRegistered check
            // handles.
            EventBus.getDefault().unregister(this);
            Log.i(TAG, "disconnect event: unregistered default event bus");
        } else if (connectionEvent.connectionEvent.equals(MTSService.BluetoothConnectionEvent.disabled)) {
            Log.i(TAG, "disabled event");
            mtsBeacon = null;
            connectedTerminalKind = null;
            onConnectRes = new JSObject();
        }
    }

    // Accepts null so that log lines still work when an event carries no beacon.
    private String describeBeacon(MTSBeacon beacon) {
        if (beacon == null) return "null";
        return "name=" + beacon.name
                + ", address=" + beacon.address
                + ", rssi=" + beacon.rssi
                + ", filteredRSSI=" + beacon.filteredRSSI;
    }

    // Reads from the same preference file as the service UUID and falls back to 2 when no level is
    // stored.
    int lastTxAttenuationLevel() {
        SharedPreferences sharedPrefs = getContext().getSharedPreferences(kSharedPreferenceKey, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(kTxAttenLevelPreferenceKey, kTxAttenLevelPreferenceKeyDefault);
    }
    // Only logs the state change; nothing is sent to JavaScript.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MTSBluetoothDiscoveryStateEvent discoveryStateEvent) {
        Log.v(TAG,"changeBluetoothDiscoveryState event received in Example. oldState: " +
                discoveryStateEvent.oldState + "  newState: " +
                discoveryStateEvent.newState);
    }

    // Collects assetNumber, sasSerialNumber and terminalKind across separate beacon events until
    // emitOnConnected sends it and replaces it.
    JSObject onConnectRes = new JSObject();
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MTSBeaconEvent beaconEvent) {
        // The identity fields arrive as separate events, and each one that adds a field rechecks
        // readiness. onConnected therefore fires when the last required piece lands.
        switch (beaconEvent.eventType) {
            case didReceiveAssetNumber:
                // The value is cast to Number, so a non-numeric value throws ClassCastException.
                Number assetNumber = (Number) beaconEvent.value;
                Log.i(TAG, ""+assetNumber);
                onConnectRes.put("assetNumber", assetNumber);
                if (isCardReaderReadyForOnConnected()) {
                    emitOnConnected();
                }
                break;

            case didReceiveSasSerialNumber:
                String sasSerialNumber = (String) beaconEvent.value;
                Log.i(TAG, sasSerialNumber);
                onConnectRes.put("sasSerialNumber", sasSerialNumber);
                if (isCardReaderReadyForOnConnected()) {
                    emitOnConnected();
                }
                break;

            case didReceiveTerminalKind:
                String terminalKind = (String) beaconEvent.value;
                Log.i(TAG, "KindID " + terminalKind);
                this.connectedTerminalKind = terminalKind;
                onConnectRes.put("terminalKind", terminalKind);
                // A CARDREADER kind that arrives before the asset and serial events waits, and
                // whichever of those events completes the set emits. Any other kind emits at once
                // with only terminalKind. Later asset or serial events then just refill
                // onConnectRes, because connectedTerminalKind is null and readiness stays false.
                if (isCardReaderReadyForOnConnected()) {
                    emitOnConnected();
                } else if (!terminalKind.startsWith("CARDREADER")) {
                    Log.i(TAG, "TerminalKind is not card reader, emitting connected event.");
                    emitOnConnected();
                }
                break;
            case updateOnConnectedRSSIReceipt:
                String connectedRSSIValue = (String) beaconEvent.value;
                // Only updates for the connected beacon are reported. RSSI events from other
                // detected beacons are logged and dropped.
                if (beaconEvent.mtsBeacon.equals(mtsBeacon)) {
                    Log.i(TAG, connectedRSSIValue);
                    emitConnectedRSSIChange(connectedRSSIValue);
                } else {
                    Log.v(TAG,"onMessage RSSI event arrived for an unassigned mtsBeacon.");
                }

                break;

            case updateOnDiscoveredRSSIReceipt:
                Log.i(TAG, "discovered RSSI changed");
                emitDiscoveredRSSIChange();
                break;

            default:
                //do nothing
                break;
        }
    }

    private void emitConnectedRSSIChange(String rssiValue) {
        JSObject rssiEvent = new JSObject();
        rssiEvent.put("rssiValue", rssiValue);
        this.notifyListeners("onConnectedRSSIChange", rssiEvent);
    }

    // Sends a snapshot of every detected beacon, or an empty array when no service is bound.
    private void emitDiscoveredRSSIChange() {
        JSObject discoveredBeacons = new JSObject();
        JSONArray detectedBeacons = new JSONArray();
        if (mtsService != null && mtsService.detectedBeacons != null) {
            for (MTSBeacon mtsBeacon: mtsService.detectedBeacons) {
                detectedBeacons.put(toJSObject(mtsBeacon));
            }
        }
        discoveredBeacons.put("detectedBeacons", detectedBeacons);
        this.notifyListeners("onDiscoveredRSSIChange", discoveredBeacons);
    }

    // Copies only name, rssi, filteredRSSI and address into the JavaScript payload.
    private JSObject toJSObject(MTSBeacon detectedBeacon){
        JSObject beacon = new JSObject();
        beacon.put("name", detectedBeacon.name);
        beacon.put("rssi", detectedBeacon.rssi);
        beacon.put("filteredRSSI", detectedBeacon.filteredRSSI);
        beacon.put("address",detectedBeacon.address);
        return beacon;
    }

    // True only for a CARDREADER kind with both assetNumber and sasSerialNumber present. Kinds
    // that are not card readers are handled in the terminal-kind case instead.
    private boolean isCardReaderReadyForOnConnected() {
        return this.connectedTerminalKind != null &&
                this.connectedTerminalKind.startsWith("CARDREADER") &&
                this.onConnectRes.has("assetNumber") &&
                this.onConnectRes.has("sasSerialNumber");
    }

    // The payload is replaced rather than cleared, so the object already sent is not changed. The
    // terminal kind is also cleared, so card-reader readiness needs a new kind before it can pass
    // again.
    private void emitOnConnected() {
        this.notifyListeners("onConnected", onConnectRes);
        //resetForEmission
        this.onConnectRes = new JSObject();
        this.connectedTerminalKind = null;
    }

}
