/*
 * Turns a numeric state code into text through ProtocolPayloadTranslator.stimulationState.
 */
package com.jalrovik.ble.helper.util

internal object StimulationStateFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.stimulationState(it)
}
