/*
 * Carries parsed and raw BLE advertisement fields, and answers two questions: whether any parsed
 * field is set, and whether the record passes a name filter.
 */
package com.jalrovik.ble.helper.util

data class BleBroadcastData(
    val broadcastId: String = "",
    val serviceUuid: String = "",
    val bluetoothName: String = "",
    val deviceSn: String = "",
    val rawAdvertisingData: String = "",
    val rawScanResponseData: String = "",
    val rawManufacturerData: String = "",
    val rawServiceData: String = ""
) {
    /**
     * Ignores the raw* strings; only the four parsed fields count.
     */
    val hasProtocolFields: Boolean
        get() {
            return broadcastId.isNotBlank() ||
                    serviceUuid.isNotBlank() ||
                    bluetoothName.isNotBlank() ||
                    deviceSn.isNotBlank()
        }

    fun matches(prefixName: String): Boolean {
        val prefix = prefixName.trim()
        if (prefix.isBlank()) {
            return true
        }
        // The filter is trimmed first and matched without regard to case, so " ab " matches
        // broadcastId "AB" or a name like "x-Ab-1".
        return broadcastId.equals(prefix, ignoreCase = true) ||
                bluetoothName.startsWith(prefix, ignoreCase = true) ||
                bluetoothName.contains(prefix, ignoreCase = true)
    }
}
