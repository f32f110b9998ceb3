/*
 * Formats a number as "P" followed by it, so 1 gives "P1".
 */
package com.jalrovik.ble.helper.util

internal object NormalStimPrefixText : (Long) -> String {
    override fun invoke(it: Long): String = "P$it"
}
