/*
 * Wraps a BluetoothDevice. Its MAC from getAddress is the key BleManager files the device's
 * connection under, so two BleDevice instances for one address reach the same connection. getName
 * may return null when Android knows no name for the device.
 */
package com.jalrovik.ble.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A remote BLE device as BleManager connects and addresses it.
 */
public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    @SuppressWarnings("MissingPermission")
    public String getName() {
        return device.getName();
    }

    @Override
    public String toString() {
        return "BleDevice{" + getMac() + "}";
    }
}
