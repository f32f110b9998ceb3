/*
 * Converts the bytes to a number with leNumber, then maps that number through commandText.
 */
package com.jalrovik.ble.helper.util

internal object CommandText : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String =
        ProtocolPayloadTranslator.commandText(ProtocolPayloadTranslator.leNumber(value))
}
