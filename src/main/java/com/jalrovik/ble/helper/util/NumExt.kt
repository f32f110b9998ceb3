/*
 * Converts between numbers, byte arrays and hex or BCD text for byte-level data. Fixed-width
 * conversions go through ByteBuffer, little-endian unless told otherwise, and mask results so
 * signed Kotlin types read as unsigned. The BCD helpers treat decimal digits as hex nibbles, so 12
 * maps to 0x12.
 */
package com.jalrovik.ble.helper.util

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.to2Int(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Int {
    require(this.size == 2) { "ByteArray size must be exactly 2 bytes for conversion to UShort." }
    val buffer = ByteBuffer.wrap(this)
    buffer.order(order)

    val shortValue = buffer.short
    // Masking with 0xFFFF turns the signed short into 0..65535, e.g. bytes FF FF give -1, then
    // 65535.
    return shortValue.toInt() and 0xFFFF
}

fun ByteArray.to4Long(): Long {
    require(this.size == 4) { "ByteArray size must be exactly 4 bytes for conversion to UShort." }
    val buffer = ByteBuffer.wrap(this)
    buffer.order(ByteOrder.LITTLE_ENDIAN)

    val intValue = buffer.int
    // The mask keeps the value in 0..4294967295 rather than letting it go negative.
    return intValue.toLong() and 0xFFFFFFFFL
}

fun Int.to1ByteArray(): ByteArray {
    return byteArrayOf((this and 0xFF).toByte())
}

fun Byte.toUInt(): Int {
    return this.toInt() and 0xFF
}

fun Long.to4ByteArray(): ByteArray {
    val buffer = ByteBuffer.allocate(4)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    // Only the low 32 bits of the Long are written.
    buffer.putInt(this.toInt())
    return buffer.array()
}

fun Int.to2ByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    val buffer = ByteBuffer.allocate(2)
    buffer.order(order)
    // toShort keeps the low 16 bits, e.g. 0x1234 little-endian gives [0x34, 0x12].
    buffer.putShort(this.toShort())

    return buffer.array()
}

fun ByteArray.printHex(separator: String = " "): String {
    return this.joinToString(separator) { byteValue ->
        String.format("%02X", byteValue.toInt() and 0xFF)
    }
}

/**
 * 将 ByteArray 转换为紧凑的字节码字符串 (不含分隔符)。
 */
fun ByteArray.toHex(): String {
    return this.joinToString(separator = "") { byteValue ->
        String.format("%02X", byteValue.toInt() and 0xFF)
    }
}

/**
 * 将单个 Byte 转换为两位字节码字符串。
 */
fun Byte.toHex(): String {
    return String.format("%02X", this.toInt() and 0xFF)
}

/**
 * 将字节码字符串解码成ByteArray
 */
fun String.hexStringToByteArray(): ByteArray {
    require(this.length % 2 == 0) { "Hex string must have an even length" }

    val len = this.length / 2
    val data = ByteArray(len)

    for (i in 0 until len) {
        val byteString = this.substring(2 * i, 2 * i + 2)
        // Non-hex characters throw NumberFormatException, and values above 7F wrap to negative
        // bytes, e.g. "FF" gives -1.
        data[i] = byteString.toInt(16).toByte()
    }
    return data
}

fun Int.intAdd0(): String {
    return String.format("%02d", this)
}

fun Int.toHex(): String {
    // Without a mask, a negative Int prints eight hex digits.
    return String.format("%02X", this)
}

fun Int.hex4(): String {
    return String.format("%04X", this)
}

fun UByte.BCD2Int(): Int {
    // 0x25 formats as "25", which is then read as decimal 25. A nibble above 9 throws.
    val hexString = String.format("%X", this.toInt())
    return hexString.toInt()
}

fun Int.BCD2Byte(): Byte {
    val str = this.toString()
    return str.toInt(16).toByte()
}

fun String.BCD(): ByteArray {
    // An odd number of digits leaves a single-digit last chunk, e.g. "123" gives 0x12, 0x03.
    return filter { it.isDigit() }               // 只保留数字
        .chunked(2)                               // 每两个字符一组
        .map { it.toInt(16).toByte() }            // 转成 HEX 编码 byte
        .toByteArray()
}

fun ByteArray.BCDString(separator: String = ""): String {
    return this.map { byteValue ->
        val hexString = String.format("%X", byteValue)
        String.format("%02d", hexString.toInt())
    }.joinToString(separator)
}
