/*
 * Receives the outcome of BleManager.notify, and every value the characteristic then notifies.
 */
package com.jalrovik.ble.fastble.callback;

import com.jalrovik.ble.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
