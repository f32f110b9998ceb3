/*
 * Converts the bytes to a number with leNumber, then passes it to electrodeBitmap for text.
 */
package com.jalrovik.ble.helper.util

internal object ElectrodeText : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String =
        ProtocolPayloadTranslator.electrodeBitmap(ProtocolPayloadTranslator.leNumber(value))
}
