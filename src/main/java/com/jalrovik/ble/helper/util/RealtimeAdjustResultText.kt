/*
 * Turns a result value into text through ProtocolPayloadTranslator.adjustResult.
 */
package com.jalrovik.ble.helper.util

internal object RealtimeAdjustResultText : (Long) -> String {
    override fun invoke(it: Long): String = ProtocolPayloadTranslator.adjustResult(it)
}
