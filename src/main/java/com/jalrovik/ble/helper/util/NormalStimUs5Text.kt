/*
 * Multiplies the raw value by five for microsecond text, so raw 30 gives "150us(raw=30)".
 */
package com.jalrovik.ble.helper.util

internal object NormalStimUs5Text : (Long) -> String {
    override fun invoke(it: Long): String = "${it * 5}us(raw=$it)"
}
