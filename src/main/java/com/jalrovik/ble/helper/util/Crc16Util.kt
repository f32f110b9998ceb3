/*
 * Computes CRC-16/CCITT with initial value 0xFFFF and polynomial 0x1021, most significant bit
 * first, with no final XOR; empty input returns 0xFFFF.
 */
package com.jalrovik.ble.helper.util

object Crc16Util {
    fun calcCrc16Ccitt(block: ByteArray): Int {
        var crc = 0xFFFF
        for (byte in block) {
            crc = (crc xor ((byte.toInt() and 0xFF) shl 8))
            for (i in 0 until 8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                crc = crc and 0xFFFF
            }
        }
        return crc and 0xFFFF
    }
}
