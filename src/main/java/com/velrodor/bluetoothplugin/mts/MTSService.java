/*
 * Runs a bound Bluetooth LE service that scans, keeps a smoothed RSSI per terminal, and opens a
 * GATT link to the first terminal whose smoothed value reaches the threshold. Scan results arrive
 * in scanCallback; GATT callbacks hop to the main thread and drive linkReady, linkEnded and the
 * operation queue. All characteristic reads, writes and RSSI polls go through one FIFO, so only
 * one GATT request is outstanding at a time. A single gatt field, cleared only by clearLink,
 * limits the service to one link. initialize must succeed before scanning, because adapter and
 * context come from it.
 */
package com.velrodor.bluetoothplugin.mts;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.greenrobot.eventbus.EventBus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Bound service that scans for MTS terminals advertising mtsServiceUUID, connects by itself to one
 * whose smoothed RSSI reaches the auto-connect threshold, and talks to it over GATT. Everything it
 * learns is posted on the default EventBus.
 *
 * The MTS protocol: the terminal's GATT service (mtsServiceUUID) holds these characteristics.
 * Strings are UTF-8, the asset number is an unsigned 32-bit little-endian integer, and the TX
 * attenuation level is one byte, the level's ordinal. A terminal that is not a card reader may
 * leave out the asset and SAS serial number characteristics.
 */
public class MTSService extends Service {
    /**
     * Characteristic UUIDs inside the service found at mtsServiceUUID; they are looked up in that
     * service only, never on their own.
     */
    public static final UUID TERMINAL_KIND = UUID.fromString("4d540001-0000-1000-8000-00805f9b34fb");
    public static final UUID ASSET_NUMBER = UUID.fromString("4d540002-0000-1000-8000-00805f9b34fb");
    public static final UUID SAS_SERIAL_NUMBER = UUID.fromString("4d540003-0000-1000-8000-00805f9b34fb");
    public static final UUID CARD_DATA = UUID.fromString("4d540004-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_ATTENUATION_LEVEL = UUID.fromString("4d540005-0000-1000-8000-00805f9b34fb");
    /**
     * Period of the connected-RSSI poll; the first poll runs one interval after the link becomes
     * ready.
     */
    static final long RSSI_INTERVAL_MS = 1000;

    /**
     * connect is posted by linkReady, disconnect by linkEnded only for a link that was ready, and
     * disabled by the Bluetooth state receiver.
     */
    public enum BluetoothConnectionEvent { connect, disconnect, disabled }

    /**
     * Sent as a single byte holding the ordinal, so level2 is written as 2.
     */
    public enum TxAttenuationLevel { level0, level1, level2, level3 }

    /**
     * Hands a bound client this very instance, so a caller in the same process can call its public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public MTSService getService() {
            return MTSService.this;
        }
    }

    /**
     * Used both as the scan filter and to find the GATT service after discovery; every initialize
     * call replaces it, even one that returns early.
     */
    public UUID mtsServiceUUID;
    /**
     * One entry per device address, matched by a linear search; nothing in this class removes
     * entries, so a terminal seen once keeps its smoothed RSSI across links.
     */
    public final List<MTSBeacon> detectedBeacons = new ArrayList<>();

    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    // Each operation returns false when nothing was started, so no callback will follow.
    private final ArrayDeque<BooleanSupplier> operations = new ArrayDeque<>();
    /**
     * Kept as one instance so clearLink's removeCallbacks can cancel the self-rescheduling poll.
     */
    private final Runnable rssiPoll = this::pollRssi;
    /**
     * A non-null value means initialize has succeeded; later calls then skip setup and do not
     * register the receiver twice.
     */
    private Context context;
    private BluetoothAdapter adapter;
    private boolean scanning;
    /**
     * Smoothed scan RSSI at or above this value starts a link; the test at -50 is inclusive.
     */
    private int autoConnectRSSIThreshold = -50;
    private int autoDisconnectRSSIThreshold = -90;
    private int autoDisconnectInterval = 3;
    /**
     * Non-null from connectGatt until clearLink, and it doubles as the "link busy" gate that stops
     * auto-connect from opening a second link.
     */
    private BluetoothGatt gatt;
    private MTSBeacon linkBeacon;
    private boolean linkReady;
    private boolean operationRunning;
    /**
     * Uptime in milliseconds of the first consecutive connected reading below the disconnect
     * threshold; -1 means the last reading was not below it.
     */
    private long belowThresholdSince = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Returns false when the device has no Bluetooth adapter or Bluetooth is off. */
    public boolean initialize(Context context, UUID serviceUUID) {
        // Stored before the early return, so a repeated call can still change the UUID used by the
        // next scan or link.
        mtsServiceUUID = serviceUUID;
        if (this.context != null) {
            return true;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        // On failure context stays null, so a later call tries the whole setup again.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        this.context = context;
        // The receiver is registered on the caller's context, and onDestroy unregisters it from
        // that same context.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return true;
    }

    public void setAutoConnectRSSIThreshold(int threshold) {
        autoConnectRSSIThreshold = threshold;
    }

    public void setAutoDisconnectRSSIThreshold(int threshold) {
        autoDisconnectRSSIThreshold = threshold;
    }

    /** Seconds that a connected terminal's RSSI must stay below the threshold before it is dropped. */
    public void setAutoDisconnectInterval(int seconds) {
        autoDisconnectInterval = seconds;
    }

    public void startScanning() {
        // adapter is used without a null check, so this needs a successful initialize first; with
        // no scanner the call does nothing and posts no event.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanning || scanner == null) return;
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(mtsServiceUUID)).build();
        // Low-latency mode gives frequent reports, and every report moves the smoothed RSSI.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        setScanning(true);
    }

    public void stopScanning() {
        if (!scanning) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The flag is cleared and the event posted even when no scanner is left to stop.
        if (scanner != null) scanner.stopScan(scanCallback);
        setScanning(false);
    }

    private void setScanning(boolean newState) {
        boolean oldState = scanning;
        scanning = newState;
        EventBus.getDefault().post(new MTSBluetoothDiscoveryStateEvent(oldState, newState));
    }

    public void disconnect(MTSBeacon beacon) {
        // Matched by object identity with the linked terminal; this only asks for the disconnect,
        // and the cleanup runs later in linkEnded when the callback arrives.
        if (gatt != null && beacon != null && beacon == linkBeacon) {
            gatt.disconnect();
        }
    }

    public void requestTerminalKind(MTSBeacon beacon) {
        // Queued on the current link; with no link, enqueue drops it.
        read(TERMINAL_KIND);
    }

    public void writeTxAttenuationLevel(TxAttenuationLevel level, MTSBeacon beacon) {
        write(TX_ATTENUATION_LEVEL, new byte[] { (byte) level.ordinal() });
    }

    public void writeCardDataToBluetooth(String playerNumber, MTSBeacon beacon) {
        // A null player number becomes a zero-length write, not a skipped one.
        write(CARD_DATA, (playerNumber == null ? "" : playerNumber).getBytes(StandardCharsets.UTF_8));
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scan results for this callback are limited to terminals that advertise
            // mtsServiceUUID.
            String address = result.getDevice().getAddress();
            MTSBeacon beacon = null;
            for (MTSBeacon detected : detectedBeacons) {
                if (detected.address.equals(address)) beacon = detected;
            }
            if (beacon == null) {
                beacon = new MTSBeacon();
                beacon.address = address;
                // A first sighting takes the raw reading as the smoothed value, so one strong
                // report is enough to pass the threshold.
                beacon.filteredRSSI = result.getRssi();
                detectedBeacons.add(beacon);
            } else {
                // Each report moves the smoothed value a quarter of the way to the new reading.
                beacon.filteredRSSI = Math.round((beacon.filteredRSSI * 3 + result.getRssi()) / 4f);
            }
            beacon.rssi = result.getRssi();
            // A report without a name keeps the name from an earlier report.
            if (result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null) {
                beacon.name = result.getScanRecord().getDeviceName();
            }
            post(MTSBeaconEvent.EventType.updateOnDiscoveredRSSIReceipt, beacon, beacon.rssi);
            // One terminal at a time: no new link while one is being made or is up.
            if (gatt == null && beacon.filteredRSSI >= autoConnectRSSIThreshold) {
                linkBeacon = beacon;
                // Direct connect (autoConnect false); gatt is set at once, so any report that
                // arrives before the callback is kept from starting a second link.
                gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
            }
        }
    };

    // GATT callbacks arrive on a binder thread; their work is handed to the main thread.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // The status argument is not checked: only the new state decides between discovery and
        // teardown.
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is started from the callback thread; its result comes back through
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                main.post(() -> linkEnded(g));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> linkReady(g));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // UUID and value are taken on the callback thread, before the hop, so the main-thread
            // code uses what this callback delivered.
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            main.post(() -> {
                // The g == gatt test drops results from a link that was already closed;
                // operationDone is still called so the queue moves on.
                if (g == gatt && status == BluetoothGatt.GATT_SUCCESS && value != null) received(uuid, value);
                operationDone(g);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Write status is not checked; the callback only frees the queue for the next
            // operation.
            main.post(() -> operationDone(g));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> {
                // Readings before the link is ready, or from a closed link, are not reported and
                // cannot trigger an auto-disconnect.
                if (g == gatt && linkReady && status == BluetoothGatt.GATT_SUCCESS) connectedRssi(rssi);
                operationDone(g);
            });
        }
    };

    private void linkReady(BluetoothGatt g) {
        // A callback from a link that has already been cleared or replaced is ignored.
        if (g != gatt) return;
        if (g.getService(mtsServiceUUID) == null) {
            // A device without the MTS service is dropped; because linkReady is still false,
            // linkEnded ends it without posting any event.
            g.disconnect();
            return;
        }
        linkReady = true;
        // Resets the disconnect timer so no below-threshold time from an earlier link carries
        // over.
        belowThresholdSince = -1;
        EventBus.getDefault().post(new MTSBluetoothConnectionEvent(BluetoothConnectionEvent.connect, linkBeacon));
        // A card reader reports who it is; other terminals lack these characteristics.
        read(ASSET_NUMBER);
        // Queued behind the asset number read; a missing characteristic makes its operation return
        // false and startNext skips to the next one.
        read(SAS_SERIAL_NUMBER);
        main.postDelayed(rssiPoll, RSSI_INTERVAL_MS);
    }

    private void linkEnded(BluetoothGatt g) {
        if (g != gatt) return;
        // Beacon and readiness are copied before clearLink wipes them, because the event below
        // needs them.
        MTSBeacon beacon = linkBeacon;
        boolean wasReady = linkReady;
        clearLink();
        // A link that never became ready ends quietly, and scanning goes on.
        if (wasReady) {
            EventBus.getDefault().post(new MTSBluetoothConnectionEvent(BluetoothConnectionEvent.disconnect, beacon));
        }
    }

    private void clearLink() {
        // Close comes before the fields are nulled; later callbacks from the closed link then fail
        // the g != gatt checks and are ignored.
        if (gatt != null) gatt.close();
        gatt = null;
        linkBeacon = null;
        linkReady = false;
        // Queued operations belong to the old link and are dropped, and the running flag is
        // cleared so the next link's queue can start.
        operations.clear();
        operationRunning = false;
        main.removeCallbacks(rssiPoll);
    }

    private void received(UUID uuid, byte[] value) {
        // Results are tagged with linkBeacon, the terminal of the link currently open.
        if (TERMINAL_KIND.equals(uuid)) {
            post(MTSBeaconEvent.EventType.didReceiveTerminalKind, linkBeacon, new String(value, StandardCharsets.UTF_8));
        } else if (ASSET_NUMBER.equals(uuid) && value.length >= 4) {
            // Takes the first four bytes little-endian and masks them to unsigned: 4000000000
            // reads back as a negative int and becomes 4000000000 again as a long. Values shorter
            // than four bytes are ignored and extra bytes are skipped.
            long assetNumber = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            post(MTSBeaconEvent.EventType.didReceiveAssetNumber, linkBeacon, assetNumber);
        } else if (SAS_SERIAL_NUMBER.equals(uuid)) {
            post(MTSBeaconEvent.EventType.didReceiveSasSerialNumber, linkBeacon, new String(value, StandardCharsets.UTF_8));
        }
    }

    private void pollRssi() {
        // Queued like any other operation, so it waits behind pending reads and writes; with no
        // link, enqueue drops it.
        enqueue(() -> gatt.readRemoteRssi());
        // Reschedules itself every second until clearLink removes it.
        main.postDelayed(rssiPoll, RSSI_INTERVAL_MS);
    }

    private void connectedRssi(int rssi) {
        // The reading is posted as a String, unlike the discovered-RSSI event, which carries the
        // int.
        post(MTSBeaconEvent.EventType.updateOnConnectedRSSIReceipt, linkBeacon, String.valueOf(rssi));
        // A reading equal to the threshold counts as strong enough and restarts the interval.
        if (rssi >= autoDisconnectRSSIThreshold) {
            belowThresholdSince = -1;
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The first weak reading only records the time. With the defaults (-90, 3 s) and one poll
        // per second, weak readings at 0, 1000 and 2000 ms keep the link, and the one at 3000 ms
        // drops it.
        if (belowThresholdSince < 0) {
            belowThresholdSince = now;
        } else if (now - belowThresholdSince >= autoDisconnectInterval * 1000L) {
            // Goes through the public disconnect, so teardown and the disconnect event follow from
            // the callback.
            disconnect(linkBeacon);
        }
    }

    private void read(UUID uuid) {
        // The characteristic is looked up when the operation is dequeued, not when it is queued,
        // so it reads whatever the link offers at that time.
        enqueue(() -> {
            BluetoothGattCharacteristic characteristic = characteristic(uuid);
            // false covers both a missing characteristic and a read that Android refused to start;
            // either way no callback follows.
            return characteristic != null && gatt.readCharacteristic(characteristic);
        });
    }

    private void write(UUID uuid, byte[] value) {
        enqueue(() -> {
            BluetoothGattCharacteristic characteristic = characteristic(uuid);
            if (characteristic == null) return false;
            // The value is set on the shared characteristic object just before writing, so two
            // queued writes to one characteristic do not overwrite each other.
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        });
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattService service = gatt.getService(mtsServiceUUID);
        // Returns null when either the MTS service or the characteristic is absent.
        return service == null ? null : service.getCharacteristic(uuid);
    }

    // Android runs one GATT operation at a time: the next starts when the last one's callback came.
    private void enqueue(BooleanSupplier operation) {
        // Without a link, anything queued would have no gatt to run against, so it is dropped.
        if (gatt == null) return;
        operations.add(operation);
        startNext();
    }

    private void operationDone(BluetoothGatt g) {
        // A completion from a closed link must not release the current link's queue.
        if (g != gatt) return;
        operationRunning = false;
        startNext();
    }

    private void startNext() {
        while (!operationRunning && gatt != null && !operations.isEmpty()) {
            // The loop keeps polling while an operation returns false; for example, on a terminal
            // without an asset number characteristic, the serial number read starts at once.
            operationRunning = operations.poll().getAsBoolean();
        }
    }

    private void post(MTSBeaconEvent.EventType type, MTSBeacon beacon, Object value) {
        // Every beacon event goes to the default EventBus, synchronously on the posting thread.
        EventBus.getDefault().post(new MTSBeaconEvent(type, beacon, value));
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Only turning off or off matters; Bluetooth coming back on does not restart scanning
            // or reconnect.
            if (state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_OFF) return;
            // A link that never became ready ends without any event, as in linkEnded.
            MTSBeacon beacon = linkReady ? linkBeacon : null;
            // clearLink closes the link directly and posts no disconnect event, so subscribers see
            // only the disabled event below.
            clearLink();
            if (scanning) setScanning(false);
            if (beacon != null) {
                EventBus.getDefault().post(new MTSBluetoothConnectionEvent(BluetoothConnectionEvent.disabled, beacon));
            }
        }
    };

    @Override
    public void onDestroy() {
        // Without an adapter, initialize never succeeded and scanning never started.
        if (adapter != null) stopScanning();
        clearLink();
        if (context != null) context.unregisterReceiver(stateReceiver);
        // Also drops main-thread work that GATT callbacks already posted, so none of it runs on a
        // destroyed service.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
