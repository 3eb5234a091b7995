package com.velrodor.bluetoothplugin;

public final class R {
    private R(){}
}
