/*
 * Turns a parameter number into its name through ProtocolPayloadTranslator.adjustParamName.
 */
package com.jalrovik.ble.helper.util

internal object RealtimeAdjustParamName : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.adjustParamName(it)
}
