/*
 * Event object that carries one reading from a terminal: eventType says which value it is,
 * mtsBeacon says which terminal, and value holds the payload. The payload's type depends on the
 * event, for example a String for the terminal kind and a Long for the asset number.
 */
package com.velrodor.bluetoothplugin.mts;

/** Posted on the default EventBus for a value that a terminal reports. */
public class MTSBeaconEvent {
    /**
     * The three didReceive values come from GATT reads, updateOnDiscoveredRSSIReceipt comes from
     * scan reports, and updateOnConnectedRSSIReceipt comes from the once-a-second RSSI poll.
     */
    public enum EventType {
        didReceiveTerminalKind,
        didReceiveAssetNumber,
        didReceiveSasSerialNumber,
        updateOnConnectedRSSIReceipt,
        updateOnDiscoveredRSSIReceipt
    }

    public final EventType eventType;
    public final MTSBeacon mtsBeacon;
    public final Object value;

    public MTSBeaconEvent(EventType eventType, MTSBeacon mtsBeacon, Object value) {
        this.eventType = eventType;
        this.mtsBeacon = mtsBeacon;
        this.value = value;
    }
}
