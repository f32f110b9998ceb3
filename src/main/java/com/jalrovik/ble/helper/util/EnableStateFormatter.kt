package com.jalrovik.ble.helper.util

/**
 * Turns a numeric code into text through ProtocolPayloadTranslator.enableState.
 */
internal object EnableStateFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.enableState(it)
}
