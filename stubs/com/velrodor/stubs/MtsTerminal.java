/*
 * The constructor registers accept as the GATT connection interceptor for this address, so kind,
 * assetNumber and sasSerialNumber are read only when the app connects. advertise builds a raw
 * advertisement from name and serviceUUID and feeds it straight to Robolectric's active scans,
 * checking their filters itself. setRssi updates both later scan results and a connected GATT.
 */
package com.velrodor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.velrodor.bluetoothplugin.mts.MTSService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for an MTS terminal, a card reader or other device on a gaming machine: a device, played
 * here over Robolectric's Bluetooth shadows. It advertises its service UUID and name with an RSSI
 * that can change, accepts the GATT connection that the app makes, serves the MTS characteristics
 * from its own settings, keeps what the app writes to them, reports its RSSI, and can drop the link.
 */
public class MtsTerminal {
    public final String address;
    public String name = "MTS";
    public UUID serviceUUID = UUID.fromString("6289B88C-E219-45AA-868E-92286187DEDF");
    public String kind = "CARDREADER";
    public Long assetNumber;
    public String sasSerialNumber;
    private int rssi = -100;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattService served;

    public MtsTerminal(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) shadowOf(gatt).setRssi(rssi);
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The player number that the app last wrote, or null. */
    public String playerNumber() {
        byte[] value = written(MTSService.CARD_DATA);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The TX attenuation level that the app last wrote, or null. */
    public Integer txAttenuationLevel() {
        byte[] value = written(MTSService.TX_ATTENUATION_LEVEL);
        return value == null || value.length == 0 ? null : (int) value[0];
    }

    private byte[] written(UUID uuid) {
        return served == null ? null : served.getCharacteristic(uuid).getValue();
    }

    /** The terminal ends the link, as when it is switched off or leaves range. */
    public void drop() {
        if (connected()) shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sends one advertisement to every scan whose filters it passes; a connected terminal is silent. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (connected() || !adapter.isEnabled() || scanner == null) return;
        ScanResult result = new ScanResult(device, 0x11, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, rssi, 0,
                ScanRecord.parseFromBytes(advertisement()), SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) passes |= filter.matches(result);
            if (passes) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // Flags, the complete 128-bit service UUID (little-endian) and the complete local name.
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(23 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[] { 2, 0x01, 0x06, 17, 0x07 });
        ad.putLong(serviceUUID.getLeastSignificantBits()).putLong(serviceUUID.getMostSignificantBits());
        ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return ad.array();
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        served = new BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serve(MTSService.TERMINAL_KIND, kind.getBytes(StandardCharsets.UTF_8));
        if (assetNumber != null) {
            serve(MTSService.ASSET_NUMBER, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(assetNumber.intValue()).array());
        }
        if (sasSerialNumber != null) serve(MTSService.SAS_SERIAL_NUMBER, sasSerialNumber.getBytes(StandardCharsets.UTF_8));
        serve(MTSService.CARD_DATA, null);
        serve(MTSService.TX_ATTENUATION_LEVEL, null);
        shadowOf(gatt).addDiscoverableService(served);
        shadowOf(gatt).setRssi(rssi);
        shadowOf(gatt).notifyConnection(address);
    }

    // A characteristic with a value is read-only; one without is written by the app.
    private void serve(UUID uuid, byte[] value) {
        int properties = value != null ? BluetoothGattCharacteristic.PROPERTY_READ : BluetoothGattCharacteristic.PROPERTY_WRITE;
        int permissions = value != null ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        characteristic.setValue(value);
        served.addCharacteristic(characteristic);
    }
}
