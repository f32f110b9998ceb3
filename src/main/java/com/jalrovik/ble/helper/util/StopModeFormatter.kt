/*
 * Turns a numeric stop code into text through ProtocolPayloadTranslator.stopMode.
 */
package com.jalrovik.ble.helper.util

internal object StopModeFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.stopMode(it)
}
