/*
 * Formats a number as "P" followed by it, so 2 gives "P2".
 */
package com.jalrovik.ble.helper.util

internal object HighFreqStimPrefixText : (Long) -> String {
    override fun invoke(it: Long): String = "P$it"
}
