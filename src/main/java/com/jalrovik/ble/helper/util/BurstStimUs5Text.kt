/*
 * Multiplies the raw value by five for microsecond text, so raw 25 gives "125us(raw=25)".
 */
package com.jalrovik.ble.helper.util

internal object BurstStimUs5Text : (Long) -> String {
    override fun invoke(it: Long): String = "${it * 5}us(raw=$it)"
}
