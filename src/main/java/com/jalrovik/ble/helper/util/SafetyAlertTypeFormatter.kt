/*
 * Turns a numeric alert code into text through ProtocolPayloadTranslator.alertType.
 */
package com.jalrovik.ble.helper.util

internal object SafetyAlertTypeFormatter : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.alertType(it)
}
