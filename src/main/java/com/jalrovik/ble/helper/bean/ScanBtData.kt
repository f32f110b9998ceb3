/*
 * Serializable record of one scanned Bluetooth LE device, holding its identifiers, connection
 * state and advertisement strings.
 */
package com.jalrovik.ble.helper.bean

import android.bluetooth.le.ScanResult
import java.io.Serializable

/**
 * scanResult is transient, so Java serialization skips it and a deserialized copy holds null
 * there.
 */
data class ScanBtData(
    var sn: String,
    var address: String,
    var name: String,
    var patientName: String,
    var connectState: ConnectState,
    var broadcastId: String = "",
    var serviceUuid: String = "",
    var rawAdvertisingData: String = "",
    var rawScanResponseData: String = "",
    @Transient
    var scanResult: ScanResult? = null,
): Serializable
