/*
 * Turns a BLE advertisement into a BleBroadcastData holding a broadcast id, service UUID, name,
 * serial number and hex dumps of the raw sections. The byte-array parse walks length-type-value
 * structures and also looks for a custom scan response section laid out as a name length, the name
 * and a 16-byte serial. The ScanRecord parse runs the byte parse on the record bytes, then fills
 * only the fields it left blank from the platform's already-split manufacturer data, service data,
 * UUID list and device name. Blank strings mean "not found" throughout. extractProtocolFields,
 * extractScanResponse and extractDeviceSn serve both paths, so a change to one affects both.
 */
package com.jalrovik.ble.helper.util

import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import android.util.SparseArray
import java.util.Locale

object BleBroadcastParser {
    const val BROADCAST_ID = "ENS"
    const val DATA_SERVICE_UUID = "33221100-0000-1000-8000-00805F9B34FB"

    private const val TYPE_INCOMPLETE_128_BIT_UUIDS = 0x06
    private const val TYPE_COMPLETE_128_BIT_UUIDS = 0x07
    private const val TYPE_SHORT_LOCAL_NAME = 0x08
    private const val TYPE_COMPLETE_LOCAL_NAME = 0x09
    private const val TYPE_128_BIT_SERVICE_SOLICITATION_UUIDS = 0x15
    private const val TYPE_SERVICE_DATA_16_BIT_UUID = 0x16
    private const val TYPE_SERVICE_DATA_32_BIT_UUID = 0x20
    private const val TYPE_SERVICE_DATA_128_BIT_UUID = 0x21
    private const val TYPE_MANUFACTURER_SPECIFIC_DATA = 0xff
    private const val DEVICE_SN_LEN = 16

    /**
     * A null record yields the all-blank result of the byte parse. Otherwise each field keeps its
     * byte-level value when non-blank and falls back in a fixed order: the serial comes from
     * service data before manufacturer data, while the broadcast id checks manufacturer data
     * first.
     */
    fun parse(scanRecord: ScanRecord?): BleBroadcastData {
        val raw = parse(scanRecord?.bytes)
        if (scanRecord == null) return raw

        val manufacturerFields = extractManufacturerFields(scanRecord.manufacturerSpecificData)
        val serviceFields = extractServiceDataFields(scanRecord.serviceData)

        return raw.copy(
            broadcastId = raw.broadcastId.ifBlank { manufacturerFields.broadcastId.ifBlank { serviceFields.broadcastId } },
            serviceUuid = raw.serviceUuid.ifBlank {
                serviceFields.serviceUuid.ifBlank { findDataServiceUuid(scanRecord.serviceUuids) }
            },
            bluetoothName = raw.bluetoothName.ifBlank {
                // The platform name is trimmed so that a whitespace-only name still falls through
                // to the name found in service data.
                scanRecord.deviceName.orEmpty().trim().ifBlank { serviceFields.bluetoothName }
            },
            deviceSn = raw.deviceSn.ifBlank { serviceFields.deviceSn.ifBlank { manufacturerFields.deviceSn } },
            rawManufacturerData = raw.rawManufacturerData.ifBlank { manufacturerFields.rawData },
            rawServiceData = raw.rawServiceData.ifBlank { serviceFields.rawData }
        )
    }

    fun parse(scanRecord: ByteArray?): BleBroadcastData {
        // Null or empty input gives the default result with every string blank.
        if (scanRecord == null || scanRecord.isEmpty()) return BleBroadcastData()

        var broadcastId = ""
        var serviceUuid = ""
        var bluetoothName = ""
        var deviceSn = ""
        var rawManufacturerData = ""
        var rawServiceData = ""
        var advertisingEnd = 0
        var scanResponseStart: Int? = null
        var index = 0

        // Each pass reads one structure [length][type][data], where length counts the type byte
        // plus the data; e.g. 03 09 41 42 spans three bytes after the length, so index moves by 4.
        while (index < scanRecord.size) {
            // The custom layout is tried before each structure, so bytes that fit it end the walk
            // even inside the advertising part; advertisingEnd then stays at the end of the
            // previous structure.
            if (looksLikeScanResponse(scanRecord, index)) {
                scanResponseStart = index
                break
            }

            val length = scanRecord[index].unsigned()
            if (length == 0) {
                // A zero length byte ends the advertising data, and the end is set one past it so
                // the terminating zero stays in rawAdvertisingData.
                advertisingEnd = index + 1
                break
            }

            val typeIndex = index + 1
            val dataStart = typeIndex + 1
            val dataEnd = index + 1 + length
            // A structure that would run past the array is not copied; its start goes to
            // parseScanResponse instead, which returns null if the bytes don't fit that layout
            // either.
            if (typeIndex >= scanRecord.size || dataEnd > scanRecord.size) {
                scanResponseStart = index
                break
            }

            val type = scanRecord[typeIndex].unsigned()
            val data = scanRecord.copyOfRange(dataStart, dataEnd)

            when (type) {
                TYPE_COMPLETE_128_BIT_UUIDS,
                TYPE_INCOMPLETE_128_BIT_UUIDS,
                TYPE_128_BIT_SERVICE_SOLICITATION_UUIDS -> {
                    // Only the first 16 data bytes are formatted, and a later UUID structure
                    // replaces an earlier one, including a UUID taken from service data.
                    if (data.size >= 16) {
                        serviceUuid = data.toUuidText()
                    }
                }
                TYPE_COMPLETE_LOCAL_NAME,
                TYPE_SHORT_LOCAL_NAME -> {
                    val name = data.toUtf8Text()
                    // The last useful name among the name structures wins.
                    if (name.isUsefulText()) bluetoothName = name
                }
                TYPE_MANUFACTURER_SPECIFIC_DATA -> {
                    // This data still begins with the two company-ID bytes, and only the last
                    // manufacturer structure is kept in the dump; the broadcast id needs the whole
                    // text, company ID included, to equal BROADCAST_ID ignoring case.
                    rawManufacturerData = data.toHexText()
                    val text = data.toUtf8Text()
                    if (text.equals(BROADCAST_ID, ignoreCase = true)) {
                        broadcastId = text
                    }
                    extractDeviceSn(data)?.let { deviceSn = it }
                }
                TYPE_SERVICE_DATA_16_BIT_UUID,
                TYPE_SERVICE_DATA_32_BIT_UUID,
                TYPE_SERVICE_DATA_128_BIT_UUID -> {
                    val parsed = parseServiceDataRecord(data, type)
                    if (parsed != null) {
                        rawServiceData = parsed.rawData
                        // Service data sets the UUID only while no UUID-list structure has set
                        // one, and its protocol fields only fill blanks, so earlier structures win
                        // for those fields.
                        if (serviceUuid.isBlank() && parsed.serviceUuid.isNotBlank()) {
                            serviceUuid = parsed.serviceUuid
                        }
                        extractProtocolFields(parsed.payload).let { fields ->
                            if (broadcastId.isBlank()) broadcastId = fields.broadcastId
                            if (bluetoothName.isBlank()) bluetoothName = fields.bluetoothName
                            if (deviceSn.isBlank()) deviceSn = fields.deviceSn
                        }
                    }
                }
            }

            index += length + 1
            advertisingEnd = index
        }

        // Without an early stop, the section is searched from the end of the advertising data
        // onward.
        val parsedScanResponse = (scanResponseStart ?: findScanResponseStart(scanRecord, advertisingEnd))
            ?.let { parseScanResponse(scanRecord, it) }

        // A valid scan response overrides any name and serial found in the advertising structures.
        if (parsedScanResponse != null) {
            bluetoothName = parsedScanResponse.name
            deviceSn = parsedScanResponse.sn
        }

        val rawAdvertisingData = scanRecord.copyOfRange(0, advertisingEnd.coerceAtMost(scanRecord.size)).toHexText()
        val rawScanResponseData = if (parsedScanResponse == null) "" else parsedScanResponse.raw.toHexText()
        return BleBroadcastData(
            broadcastId = broadcastId,
            serviceUuid = serviceUuid,
            bluetoothName = bluetoothName,
            deviceSn = deviceSn,
            rawAdvertisingData = rawAdvertisingData,
            rawScanResponseData = rawScanResponseData,
            rawManufacturerData = rawManufacturerData,
            rawServiceData = rawServiceData
        )
    }

    /**
     * Returns the first offset at or after startIndex whose bytes fit looksLikeScanResponse, or
     * null; a negative start counts as 0.
     */
    private fun findScanResponseStart(data: ByteArray, startIndex: Int): Int? {
        for (index in startIndex.coerceAtLeast(0) until data.size) {
            if (looksLikeScanResponse(data, index)) return index
        }
        return null
    }

    // Scan response layout: [name length][name bytes][16-byte serial number]
    private fun looksLikeScanResponse(data: ByteArray, startIndex: Int): Boolean {
        // Example: at offset i the bytes 03 'A' 'B' 'C' put the serial at i+4 until i+20, which
        // must fit in the array; name and serial must both be useful text after trimming.
        val nameLength = data.getOrNull(startIndex)?.unsigned() ?: return false
        if (nameLength <= 0) return false
        val snStart = startIndex + 1 + nameLength
        val snEnd = snStart + DEVICE_SN_LEN
        if (snEnd > data.size) return false
        val name = data.copyOfRange(startIndex + 1, snStart).toUtf8Text()
        val sn = data.copyOfRange(snStart, snEnd).toUtf8Text()
        return name.isUsefulText() && sn.isUsefulText()
    }

    private fun parseScanResponse(data: ByteArray, startIndex: Int): ScanResponse? {
        val nameLength = data.getOrNull(startIndex)?.unsigned() ?: return null
        val snStart = startIndex + 1 + nameLength
        val snEnd = snStart + DEVICE_SN_LEN
        // Stricter than looksLikeScanResponse: the trimmed serial must still be exactly 16
        // characters, so padded or multi-byte serials fail.
        if (nameLength <= 0 || snEnd > data.size) return null
        val rawSection = data.copyOfRange(startIndex, snEnd)
        val name = rawSection.copyOfRange(1, 1 + nameLength).toUtf8Text()
        // rawSection begins at startIndex, so absolute offsets are shifted by it; the kept raw
        // bytes include the length byte, name and serial.
        val sn = rawSection.copyOfRange(snStart - startIndex, snEnd - startIndex).toUtf8Text()
        if (!name.isUsefulText() || sn.length != DEVICE_SN_LEN || !sn.isUsefulText()) return null
        return ScanResponse(name, sn, rawSection)
    }

    private data class ScanResponse(
        val name: String,
        val sn: String,
        val raw: ByteArray
    )

    /**
     * Blank fields mean absent, which lets fillBlankWith merge two of these without overwriting
     * values already found.
     */
    private data class ProtocolFields(
        val broadcastId: String = "",
        val serviceUuid: String = "",
        val bluetoothName: String = "",
        val deviceSn: String = "",
        val rawData: String = ""
    )

    private data class ServiceDataRecord(val serviceUuid: String, val payload: ByteArray, val rawData: String)

    private fun findDataServiceUuid(serviceUuids: List<ParcelUuid>?): String {
        if (serviceUuids.isNullOrEmpty()) return ""
        /**
         * Prefers the UUID equal to DATA_SERVICE_UUID ignoring case, otherwise the first listed;
         * either is returned uppercase.
         */
        return serviceUuids.firstOrNull { it.uuid.toString().equals(DATA_SERVICE_UUID, ignoreCase = true) }
            ?.uuid
            ?.toString()
            ?.uppercase(Locale.US)
            ?: serviceUuids.first().uuid.toString().uppercase(Locale.US)
    }

    private fun extractManufacturerFields(fields: SparseArray<ByteArray>?): ProtocolFields {
        if (fields == null || fields.size() == 0) return ProtocolFields()

        var broadcastId = ""
        var deviceSn = ""
        val rawParts = mutableListOf<String>()

        // SparseArray indices run in ascending key order, and the first non-blank id and serial
        // win.
        for (index in 0 until fields.size()) {
            val companyId = fields.keyAt(index)
            val value = fields.valueAt(index) ?: continue
            // The company ID is put back as two little-endian bytes to match the raw-byte layout;
            // e.g. key 0x1234 with value 01 is logged as "1234:34 12 01".
            val companyIdBytes = byteArrayOf((companyId and 0xff).toByte(), ((companyId ushr 8) and 0xff).toByte())
            val fullValue = companyIdBytes + value
            rawParts += String.format(Locale.US, "%04X:%s", companyId, fullValue.toHexText())

            if (broadcastId.isBlank() && fullValue.toUtf8Text().equals(BROADCAST_ID, ignoreCase = true)) {
                broadcastId = BROADCAST_ID
            }
            if (deviceSn.isBlank()) {
                // The serial is tried on the value alone before the value with the company-ID
                // prefix.
                deviceSn = extractDeviceSn(value) ?: extractDeviceSn(fullValue).orEmpty()
            }
        }

        return ProtocolFields(
            broadcastId = broadcastId,
            deviceSn = deviceSn,
            rawData = rawParts.joinToString(" | ")
        )
    }

    private fun extractServiceDataFields(map: Map<ParcelUuid, ByteArray>?): ProtocolFields {
        if (map.isNullOrEmpty()) return ProtocolFields()

        var result = ProtocolFields()
        val rawParts = mutableListOf<String>()
        map.forEach { (uuid, value) ->
            val uuidText = uuid.uuid.toString().uppercase(Locale.US)
            rawParts += "$uuidText:${value.toHexText()}"
            // Every entry has a non-blank UUID, so the first entry's UUID and its non-blank fields
            // beat later entries; rawData stays blank until the joined dump replaces it.
            result = result.fillBlankWith(extractProtocolFields(value).copy(serviceUuid = uuidText))
        }

        return result.copy(rawData = rawParts.joinToString(" | "))
    }

    private fun ProtocolFields.fillBlankWith(other: ProtocolFields): ProtocolFields =
        copy(
            broadcastId = broadcastId.ifBlank { other.broadcastId },
            serviceUuid = serviceUuid.ifBlank { other.serviceUuid },
            bluetoothName = bluetoothName.ifBlank { other.bluetoothName },
            deviceSn = deviceSn.ifBlank { other.deviceSn },
            rawData = rawData.ifBlank { other.rawData }
        )

    /**
     * Strips the 2-, 4- or 16-byte UUID prefix and returns null when the data is shorter than that
     * prefix; rawData keeps the full bytes, UUID included.
     */
    private fun parseServiceDataRecord(payload: ByteArray, type: Int): ServiceDataRecord? =
        when (type) {
            TYPE_SERVICE_DATA_16_BIT_UUID -> {
                if (payload.size < 2) null else ServiceDataRecord(
                    serviceUuid = payload.copyOfRange(0, 2).toUuid16Text(),
                    payload = payload.copyOfRange(2, payload.size),
                    rawData = payload.toHexText()
                )
            }
            TYPE_SERVICE_DATA_32_BIT_UUID -> {
                if (payload.size < 4) null else ServiceDataRecord(
                    serviceUuid = payload.copyOfRange(0, 4).toUuid32Text(),
                    payload = payload.copyOfRange(4, payload.size),
                    rawData = payload.toHexText()
                )
            }
            TYPE_SERVICE_DATA_128_BIT_UUID -> {
                if (payload.size < 16) null else ServiceDataRecord(
                    serviceUuid = payload.copyOfRange(0, 16).toUuidText(),
                    payload = payload.copyOfRange(16, payload.size),
                    rawData = payload.toHexText()
                )
            }
            else -> null
        }

    private fun extractProtocolFields(bytes: ByteArray): ProtocolFields {
        // Any text beginning with BROADCAST_ID, ignoring case, counts, and the constant's own
        // casing is returned.
        val broadcastId = when {
            bytes.toUtf8Text().equals(BROADCAST_ID, ignoreCase = true) -> BROADCAST_ID
            bytes.toUtf8Text().startsWith(BROADCAST_ID, ignoreCase = true) -> BROADCAST_ID
            else -> ""
        }
        // A scan-response serial takes precedence; without one, extractDeviceSn tries the bytes as
        // a bare serial.
        val scanResponse = extractScanResponse(bytes)

        return ProtocolFields(
            broadcastId = broadcastId,
            bluetoothName = scanResponse?.name.orEmpty(),
            deviceSn = scanResponse?.sn ?: extractDeviceSn(bytes).orEmpty()
        )
    }

    /**
     * Tries four layouts in order: a length-prefixed section at offset 0, the same after a leading
     * BROADCAST_ID, a length-prefixed section at any later offset, and a name followed by a
     * 16-byte serial with no length byte.
     */
    private fun extractScanResponse(bytes: ByteArray): ScanResponse? {
        parseScanResponse(bytes, 0)?.let { return it }

        // Payload may be prefixed with the broadcast id before the scan response section
        val broadcastIdBytes = BROADCAST_ID.toByteArray(Charsets.UTF_8)
        if (bytes.size > broadcastIdBytes.size + DEVICE_SN_LEN &&
            bytes.copyOfRange(0, broadcastIdBytes.size).contentEquals(broadcastIdBytes)
        ) {
            // Each recursion drops the id bytes, so the input shrinks by three bytes per call and
            // the recursion ends.
            extractScanResponse(bytes.copyOfRange(broadcastIdBytes.size, bytes.size))?.let { return it }
        }

        findScanResponseStart(bytes, 0)
            ?.let { parseScanResponse(bytes, it) }
            ?.let { return it }

        // Fallback: name followed by a trailing 16-byte serial number, without a length prefix
        if (bytes.size > DEVICE_SN_LEN) {
            // Example: 20 bytes split into a 4-byte name and the last 16 bytes as the serial.
            val snStart = bytes.size - DEVICE_SN_LEN
            val name = bytes.copyOfRange(0, snStart).toUtf8Text()
            val sn = bytes.copyOfRange(snStart, bytes.size).toUtf8Text()
            if (name.isUsefulText() && sn.length == DEVICE_SN_LEN && sn.isUsefulText()) {
                return ScanResponse(name, sn, bytes)
            }
        }

        return null
    }

    /**
     * Trims spaces, control characters up to space and NUL padding from both ends; invalid UTF-8
     * becomes U+FFFD, which isUsefulText later rejects.
     */
    private fun ByteArray.toUtf8Text(): String =
        String(this, Charsets.UTF_8).trim { it <= ' ' || it == '\u0000' }

    private fun extractDeviceSn(bytes: ByteArray): String? {
        // Candidates in order: the whole array if exactly 16 bytes, its last 16 bytes, then
        // everything after the first two bytes; the first that trims to exactly 16 useful
        // characters wins. For 18 bytes the last two candidates are the same bytes.
        val candidates = mutableListOf<ByteArray>()
        if (bytes.size == DEVICE_SN_LEN) candidates += bytes
        if (bytes.size > DEVICE_SN_LEN) candidates += bytes.copyOfRange(bytes.size - DEVICE_SN_LEN, bytes.size)
        if (bytes.size > 2) candidates += bytes.copyOfRange(2, bytes.size)
        return candidates.asSequence()
            .map { it.toUtf8Text() }
            .firstOrNull { it.length == DEVICE_SN_LEN && it.isUsefulText() }
    }

    /**
     * Rejects blank strings and any containing control characters or the replacement character
     * left by undecodable bytes.
     */
    private fun String.isUsefulText(): Boolean =
        isNotBlank() && none { it.isISOControl() || it == '\uFFFD' }

    /**
     * The first three groups are written with their bytes reversed and the last two in stored
     * order; e.g. bytes starting 00 11 22 33 give the first group 33221100.
     */
    private fun ByteArray.toUuidText(): String =
        "${byteHex(3)}${byteHex(2)}${byteHex(1)}${byteHex(0)}-" +
            "${byteHex(5)}${byteHex(4)}-" +
            "${byteHex(7)}${byteHex(6)}-" +
            "${byteHex(8)}${byteHex(9)}-" +
            "${byteHex(10)}${byteHex(11)}${byteHex(12)}${byteHex(13)}${byteHex(14)}${byteHex(15)}"

    /**
     * Reads two little-endian bytes into the Bluetooth base UUID; e.g. 0F 18 gives
     * 0000180F-0000-1000-8000-00805F9B34FB.
     */
    private fun ByteArray.toUuid16Text(): String =
        String.format(Locale.US, "0000%04X-0000-1000-8000-00805F9B34FB", this[0].unsigned() or (this[1].unsigned() shl 8))

    /**
     * Four little-endian bytes form the first group; e.g. 78 56 34 12 gives 12345678.
     */
    private fun ByteArray.toUuid32Text(): String =
        String.format(
            Locale.US,
            "%08X-0000-1000-8000-00805F9B34FB",
            this[0].unsigned() or
                (this[1].unsigned() shl 8) or
                (this[2].unsigned() shl 16) or
                (this[3].unsigned() shl 24)
        )

    /**
     * Gives uppercase hex pairs separated by spaces, e.g. "0A FF"; an empty array gives an empty
     * string.
     */
    private fun ByteArray.toHexText(): String =
        joinToString(" ") { String.format(Locale.US, "%02X", it.unsigned()) }

    private fun ByteArray.byteHex(index: Int): String =
        String.format(Locale.US, "%02X", this[index].unsigned())

    /**
     * Masking drops sign extension, so byte 0xFF reads as 255 rather than -1; every length read
     * and hex dump depends on this.
     */
    private fun Byte.unsigned(): Int = toInt() and 0xff
}
