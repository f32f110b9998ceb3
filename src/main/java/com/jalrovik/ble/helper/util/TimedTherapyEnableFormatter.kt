/*
 * Turns a numeric code into text through ProtocolPayloadTranslator.enableState.
 */
package com.jalrovik.ble.helper.util

internal object TimedTherapyEnableFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.enableState(it)
}
