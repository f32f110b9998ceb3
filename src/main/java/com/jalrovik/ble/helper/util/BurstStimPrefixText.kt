/*
 * Formats a number as "P" followed by it, so 3 gives "P3".
 */
package com.jalrovik.ble.helper.util

internal object BurstStimPrefixText : (Long) -> String {
    override fun invoke(it: Long): String = "P$it"
}
