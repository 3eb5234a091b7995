/*
 * Starts the Capacitor bridge activity with the app's two native plugins, which must be registered
 * before super.onCreate builds the bridge.
 */
package com.velrodor.bridgewallet;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.velrodor.bluetoothplugin.BluetoothPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BluetoothPlugin.class);
        registerPlugin(PartnerWebViewPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
