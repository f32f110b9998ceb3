/*
 * Passes the raw value and 10 to formatDecimal, adding "Hz" and the raw number.
 */
package com.jalrovik.ble.helper.util

internal object StimGroupFrequencyFormatter : (Long) -> String {
    override fun invoke(it: Long): String = "${ProtocolPayloadTranslator.formatDecimal(it, 10)}Hz(raw=$it)"
}
