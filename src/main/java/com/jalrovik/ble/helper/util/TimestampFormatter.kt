/*
 * Reads the bytes as a number with leNumber and appends "s".
 */
package com.jalrovik.ble.helper.util

internal object TimestampFormatter : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String = "${ProtocolPayloadTranslator.leNumber(value)}s"
}
