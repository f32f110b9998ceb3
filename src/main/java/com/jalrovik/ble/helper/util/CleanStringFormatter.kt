/*
 * Converts the raw bytes to display text through ProtocolPayloadTranslator.toCleanString.
 */
package com.jalrovik.ble.helper.util

internal object CleanStringFormatter : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String = ProtocolPayloadTranslator.toCleanString(value)
}
