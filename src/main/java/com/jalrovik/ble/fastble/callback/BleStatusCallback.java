package com.jalrovik.ble.fastble.callback;

import com.jalrovik.ble.fastble.data.BleDevice;

/** Told of every device that BleManager connects or loses. */
public abstract class BleStatusCallback {

    public abstract void onStatusChanged(BleDevice bleDevice, boolean connected);
}
