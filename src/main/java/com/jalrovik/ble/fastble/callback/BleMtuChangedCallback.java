/*
 * Receives one outcome of a BleManager.setMtu request: the granted MTU or a failure with its code.
 */
package com.jalrovik.ble.fastble.callback;

import com.jalrovik.ble.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {

    public abstract void onSetMtuFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
