/*
 * Receives the outcome of BleManager.indicate, and every value the characteristic then indicates.
 */
package com.jalrovik.ble.fastble.callback;

import com.jalrovik.ble.fastble.exception.BleException;

public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
