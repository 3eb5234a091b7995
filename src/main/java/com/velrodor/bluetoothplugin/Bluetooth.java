/*
 * Declares an empty public class with no fields or methods.
 */
package com.velrodor.bluetoothplugin;

public class Bluetooth {
}
