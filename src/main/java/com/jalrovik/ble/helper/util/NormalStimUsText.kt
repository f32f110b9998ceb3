/*
 * Multiplies the raw value by ten for microsecond text, so raw 30 gives "300us(raw=30)".
 */
package com.jalrovik.ble.helper.util

internal object NormalStimUsText : (Long) -> String {
    override fun invoke(it: Long): String = "${it * 10}us(raw=$it)"
}
