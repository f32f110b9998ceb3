/*
 * Multiplies the raw value by ten for microsecond text, so raw 25 gives "250us(raw=25)".
 */
package com.jalrovik.ble.helper.util

internal object BurstStimUsText : (Long) -> String {
    override fun invoke(it: Long): String = "${it * 10}us(raw=$it)"
}
