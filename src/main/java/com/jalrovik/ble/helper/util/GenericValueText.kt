/*
 * Passes the raw bytes straight to ProtocolPayloadTranslator.genericValue for display text.
 */
package com.jalrovik.ble.helper.util

internal object GenericValueText : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String = ProtocolPayloadTranslator.genericValue(value)
}
