/*
 * Serializable value holding a mac string, a receiveId byte and an optional BleDevice.
 */
package com.jalrovik.ble.helper.bean

import com.jalrovik.ble.fastble.data.BleDevice
import java.io.Serializable

data class DeviceInfo(
    val mac: String,
    val receiveId: Byte,
    val bleDevice: BleDevice? = null
) : Serializable
