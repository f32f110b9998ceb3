/*
 * Turns a numeric mode code into text through ProtocolPayloadTranslator.stimMode.
 */
package com.jalrovik.ble.helper.util

internal object StimGroupModeFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.stimMode(it)
}
