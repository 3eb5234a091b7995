/*
 * Event object for the scanning flag: every change made by MTSService.setScanning posts the old
 * and the new value.
 */
package com.velrodor.bluetoothplugin.mts;

/** Posted on the default EventBus when scanning starts or stops; each state is "scanning". */
public class MTSBluetoothDiscoveryStateEvent {
    public final boolean oldState;
    public final boolean newState;

    public MTSBluetoothDiscoveryStateEvent(boolean oldState, boolean newState) {
        this.oldState = oldState;
        this.newState = newState;
    }
}
