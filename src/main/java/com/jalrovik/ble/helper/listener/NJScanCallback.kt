/*
 * Filters Android BLE scan results and reports matching devices to subclasses as ScanBtData. Each
 * result is parsed by BleBroadcastParser, then classed as a protocol advertisement (broadcast ID
 * "ENS" or a fixed service UUID) or checked against the name prefixes. A display name is then
 * resolved through several fallbacks. Diagnostic logging is deduplicated through two sets that
 * live as long as the callback instance. Scan failures are passed on to the abstract scanFailed.
 */
package com.jalrovik.ble.helper.listener

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.helper.bean.ConnectState
import com.jalrovik.ble.helper.bean.ScanBtData
import com.jalrovik.ble.helper.util.BleBroadcastParser

/**
 * Reading device.name needs Bluetooth connect permission on newer Android, so the caller must hold
 * it before scanning.
 */
@SuppressLint("MissingPermission")
abstract class NJScanCallback(vararg prefixNames: String) : ScanCallback() {

    /**
     * With no prefixes given, the list defaults to "ENS", so it is never empty.
     */
    private val prefixList = prefixNames.toList().ifEmpty { listOf("ENS") }
    /**
     * Keyed by MAC and shared by both no-SN logs, so each address is logged at most once across
     * the two; nothing here clears the set.
     */
    private val loggedNoSnDevices = mutableSetOf<String>()
    /**
     * Keyed by MAC, name and SN, so a device logs again once any of those changes.
     */
    private val loggedBroadcastDevices = mutableSetOf<String>()

    abstract fun onNJScanResult(result: ScanBtData)
    abstract fun scanFailed(errorCode: Int)
    abstract fun complete()

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)

        val scanRecord = result.scanRecord
        val broadcastData = BleBroadcastParser.parse(scanRecord)
        // Protocol advertisements are reported even when no prefix matches.
        val isProtocolAdvertisement =
            broadcastData.broadcastId.equals(BleBroadcastParser.BROADCAST_ID, ignoreCase = true) ||
                broadcastData.serviceUuid.equals(BleBroadcastParser.DATA_SERVICE_UUID, ignoreCase = true)

        // Logs protocol adverts whose name or SN is still blank, typically before the scan
        // response has arrived.
        if (isProtocolAdvertisement && (broadcastData.bluetoothName.isNullOrBlank() || broadcastData.deviceSn.isNullOrBlank()) && loggedNoSnDevices.add(result.device.address)) {
            LogUtils.d(
                """
                BLE protocol advertising found before scan response is complete
                broadcastId:${broadcastData.broadcastId}
                serviceUuid:${broadcastData.serviceUuid}
                mac:${result.device.address}
                rawAdvertisingData:${broadcastData.rawAdvertisingData}
                manufacturerData:${broadcastData.rawManufacturerData}
                serviceData:${broadcastData.rawServiceData}
                """.trimIndent()
            )
        }

        // Tries the parsed name first, then the SDK record name, then device.name, which may be
        // null.
        val name = broadcastData.bluetoothName.takeIf { !it.isNullOrBlank() }
            ?: scanRecord?.deviceName?.takeIf { it.isNotBlank() }
            ?: result.device.name

        // A prefix matches when it is blank after trimming, when the parser's matches accepts it,
        // or when the name contains it ignoring case. For example, "ENS" matches the name
        // "myens-01".
        val matchesPrefix = prefixList.isEmpty() || prefixList.any { prefix ->
            val normalizedPrefix = prefix.trim()
            normalizedPrefix.isBlank() ||
                broadcastData.matches(normalizedPrefix) ||
                name?.startsWith(normalizedPrefix, ignoreCase = true) == true ||
                name?.contains(normalizedPrefix, ignoreCase = true) == true
        }
        if (!isProtocolAdvertisement && !matchesPrefix) return

        // For a protocol advert with no name and a blank broadcast ID, the first prefix is used
        // (for example, the default "ENS"). Otherwise the result is dropped.
        val deviceName = name
            ?: broadcastData.broadcastId.takeIf { !it.isNullOrBlank() }
            ?: prefixList.firstOrNull()?.trim()?.takeIf { isProtocolAdvertisement && it.isNotBlank() }
            ?: return
        if (broadcastData.deviceSn.isNullOrBlank() && loggedNoSnDevices.add(result.device.address)) {
            LogUtils.d(
                """
                BLE scan result has no SN
                sdkDeviceName:${scanRecord?.deviceName ?: ""}
                sdkServiceUuids:${scanRecord?.serviceUuids?.joinToString() ?: ""}
                name:$deviceName
                mac:${result.device.address}
                rawAdvertisingData:${broadcastData.rawAdvertisingData}
                manufacturerData:${broadcastData.rawManufacturerData}
                serviceData:${broadcastData.rawServiceData}
                """.trimIndent()
            )
        }

        // A blank SN becomes "NO_SN", so the later SN update gives a new key and is logged again.
        val broadcastLogKey = "${result.device.address}|$deviceName|${broadcastData.deviceSn.ifBlank { "NO_SN" }}"
        if (loggedBroadcastDevices.add(broadcastLogKey)) {
            LogUtils.d(
                """
                BLE broadcast parsed
                broadcastId:${broadcastData.broadcastId}
                serviceUuid:${broadcastData.serviceUuid}
                name:$deviceName
                sn:${broadcastData.deviceSn}
                mac:${result.device.address}
                rawAdvertisingData:${broadcastData.rawAdvertisingData}
                rawScanResponseData:${broadcastData.rawScanResponseData}
                manufacturerData:${broadcastData.rawManufacturerData}
                serviceData:${broadcastData.rawServiceData}
                """.trimIndent()
            )
        }

        // Each result that gets this far is reported as DISCONNECTED, with an empty fourth field
        // and the raw ScanResult attached.
        onNJScanResult(
            ScanBtData(
                broadcastData.deviceSn,
                result.device.address,
                deviceName,
                "",
                ConnectState.DISCONNECTED,
                broadcastData.broadcastId,
                broadcastData.serviceUuid,
                broadcastData.rawAdvertisingData,
                broadcastData.rawScanResponseData,
                result,
            )
        )
    }

    /**
     * Batch results are only handed to super and are not forwarded to onNJScanResult.
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        super.onBatchScanResults(results)
    }

    /**
     * Forwards the platform error code unchanged to the subclass.
     */
    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        scanFailed(errorCode)
    }
}
