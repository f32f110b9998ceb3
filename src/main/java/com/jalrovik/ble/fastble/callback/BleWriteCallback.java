package com.jalrovik.ble.fastble.callback;

import com.jalrovik.ble.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** Called once per written packet: current of total packets, with the bytes just written. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
