/*
 * Event object that pairs a link change with its terminal; MTSService posts it after the link's
 * services are checked, when a ready link ends, or when Bluetooth turns off.
 */
package com.velrodor.bluetoothplugin.mts;

/** Posted on the default EventBus when a terminal's link is ready, ends, or Bluetooth goes off. */
public class MTSBluetoothConnectionEvent {
    public final MTSService.BluetoothConnectionEvent connectionEvent;
    public final MTSBeacon mtsBeacon;

    public MTSBluetoothConnectionEvent(MTSService.BluetoothConnectionEvent connectionEvent, MTSBeacon mtsBeacon) {
        this.connectionEvent = connectionEvent;
        this.mtsBeacon = mtsBeacon;
    }
}
