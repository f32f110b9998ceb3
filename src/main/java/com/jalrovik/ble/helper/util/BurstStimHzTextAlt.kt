/*
 * Multiplies the raw value by ten for hertz text, so raw 7 gives "70Hz(raw=7)".
 */
package com.jalrovik.ble.helper.util

internal object BurstStimHzTextAlt : (Long) -> String {
    override fun invoke(it: Long): String = "${it * 10}Hz(raw=$it)"
}
