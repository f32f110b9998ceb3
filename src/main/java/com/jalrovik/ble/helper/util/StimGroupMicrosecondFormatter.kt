/*
 * Multiplies the raw value by 10 for microseconds, so raw 5 gives "50us(raw=5)".
 */
package com.jalrovik.ble.helper.util

internal object StimGroupMicrosecondFormatter : (Long) -> String {
    override fun invoke(it: Long): String = "${it * 10}us(raw=$it)"
}
