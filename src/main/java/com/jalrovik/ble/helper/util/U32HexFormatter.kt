/*
 * Reads the bytes with leNumber and shows hex(raw, 8), followed by the decimal value in brackets.
 */
package com.jalrovik.ble.helper.util

internal object U32HexFormatter : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String {
        val raw = ProtocolPayloadTranslator.leNumber(value)
        return "${ProtocolPayloadTranslator.hex(raw, 8)}($raw)"
    }
}
