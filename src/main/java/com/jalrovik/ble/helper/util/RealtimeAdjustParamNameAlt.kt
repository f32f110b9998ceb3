/*
 * Turns a parameter number into its name through ProtocolPayloadTranslator.adjustParamName.
 */
package com.jalrovik.ble.helper.util

internal object RealtimeAdjustParamNameAlt : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.adjustParamName(it)
}
