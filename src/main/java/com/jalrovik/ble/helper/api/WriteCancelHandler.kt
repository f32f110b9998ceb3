/*
 * Handler that marks the write as resumed and removes the device's write callback for the given
 * characteristic; the throwable it receives is ignored.
 */
package com.jalrovik.ble.helper.api

import com.jalrovik.ble.fastble.BleManager
import com.jalrovik.ble.fastble.data.BleDevice
import java.util.concurrent.atomic.AtomicBoolean

internal class WriteCancelHandler(
    private val resumed: AtomicBoolean,
    private val bleDevice: BleDevice,
    private val uuidWrite: String
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        resumed.set(true)
        BleManager.getInstance().removeWriteCallback(bleDevice, uuidWrite)
    }
}
