/*
 * Plain holder for one scanned terminal, keyed by address in MTSService's list and updated in
 * place on every scan report, with rssi holding the latest reading.
 */
package com.velrodor.bluetoothplugin.mts;

/**
 * A terminal seen by MTSService's scan. filteredRSSI is the smoothed RSSI that auto-connect
 * compares with its threshold.
 */
public class MTSBeacon {
    public String name;
    public String address;
    public int rssi;
    public int filteredRSSI;
}
