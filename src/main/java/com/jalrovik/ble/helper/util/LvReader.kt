/*
 * Splits a payload into fields, each an unsigned length byte followed by that many bytes, and
 * reads them by index as little-endian integers or raw bytes.
 */
package com.jalrovik.ble.helper.util

class LvReader(payload: ByteArray) {
    private val fields: List<ByteArray>

    init {
        val list = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < payload.size) {
            val len = payload[offset].toInt() and 0xFF
            val start = offset + 1
            val end = start + len
            // A truncated last field ends parsing and is dropped; for example, 02 AA BB 03 CC
            // yields one field, AA BB.
            if (end > payload.size) break
            list.add(payload.copyOfRange(start, end))
            offset = end
        }
        fields = list
    }

    fun getSize(): Int = fields.size

    fun uint16(index: Int): Int {
        val f = fields[index]
        require(f.size >= 2) { "Field[$index] has ${f.size} bytes, need at least 2 for uint16" }
        // Little-endian: bytes 34 12 give 0x1234, and any bytes past the second are ignored.
        return (f[0].toInt() and 0xFF) or ((f[1].toInt() and 0xFF) shl 8)
    }

    fun uint32(index: Int): Long {
        val f = fields[index]
        require(f.size >= 4) { "Field[$index] has ${f.size} bytes, need at least 4 for uint32" }
        // The result is a Long, so values above 0x7FFFFFFF stay positive.
        return (f[0].toLong() and 0xFF) or
                ((f[1].toLong() and 0xFF) shl 8) or
                ((f[2].toLong() and 0xFF) shl 16) or
                ((f[3].toLong() and 0xFF) shl 24)
    }

    fun bytes(index: Int): ByteArray = fields[index]
}
