/*
 * Turns a result code into text through ProtocolPayloadTranslator.resultCode.
 */
package com.jalrovik.ble.helper.util

internal object LegacyAuthResultText : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.resultCode(it)
}
