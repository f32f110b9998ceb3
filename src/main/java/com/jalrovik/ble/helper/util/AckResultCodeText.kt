/*
 * Turns a result code into text through ProtocolPayloadTranslator.resultCode.
 */
package com.jalrovik.ble.helper.util

internal object AckResultCodeText : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.resultCode(it)
}
