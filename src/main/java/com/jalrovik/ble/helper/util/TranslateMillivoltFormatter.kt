/*
 * Prints the raw millivolts, then formatDecimal(value, 1000) in brackets, labelled V.
 */
package com.jalrovik.ble.helper.util

internal object TranslateMillivoltFormatter : (Long) -> String {
    override fun invoke(it: Long): String = "${it}mV(${ProtocolPayloadTranslator.formatDecimal(it, 1000)}V)"
}
