/*
 * Multiplies the raw value by ten for hertz text, so raw 12 gives "120Hz(raw=12)".
 */
package com.jalrovik.ble.helper.util

internal object BurstStimHzText : (Long) -> String {
    override fun invoke(it: Long): String = "${it * 10}Hz(raw=$it)"
}
