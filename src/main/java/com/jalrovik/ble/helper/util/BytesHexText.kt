/*
 * Renders a byte array as hex text with the printHex extension.
 */
package com.jalrovik.ble.helper.util

internal object BytesHexText : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String = value.printHex()
}
