/*
 * Turns an error code into text through ProtocolPayloadTranslator.errorCode.
 */
package com.jalrovik.ble.helper.util

internal object NackErrorCodeText : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.errorCode(it)
}
