/*
 * Turns a numeric code into text through ProtocolPayloadTranslator.enabledText.
 */
package com.jalrovik.ble.helper.util

internal object StimGroupEnableFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.enabledText(it)
}
