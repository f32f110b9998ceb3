/*
 * Turns a numeric state code into text through ProtocolPayloadTranslator.timedTherapyState.
 */
package com.jalrovik.ble.helper.util

internal object TimedTherapyStateFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.timedTherapyState(it)
}
