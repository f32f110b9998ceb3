/*
 * Cancellation handler for a pending BLE write: sets the resumed flag to true, then removes the
 * write callback registered for this device and write UUID.
 */
package com.jalrovik.ble.helper.api

import com.jalrovik.ble.fastble.BleManager
import com.jalrovik.ble.fastble.data.BleDevice
import java.util.concurrent.atomic.AtomicBoolean

class BaseRequestCancel(
    private val resumed: AtomicBoolean,
    private val bleDevice: BleDevice,
    private val uuidWrite: String,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        resumed.set(true)
        BleManager.getInstance().removeWriteCallback(bleDevice, uuidWrite)
    }
}
