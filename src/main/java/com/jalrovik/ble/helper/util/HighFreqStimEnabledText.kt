/*
 * Hands the number to ProtocolPayloadTranslator.enabledText and returns its display text.
 */
package com.jalrovik.ble.helper.util

internal object HighFreqStimEnabledText : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.enabledText(it)
}
