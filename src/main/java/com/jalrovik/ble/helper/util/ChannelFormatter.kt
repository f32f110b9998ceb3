/*
 * The value 0xFF means all channels ("全部通道"); any other number prints as "通道n" (channel n).
 */
package com.jalrovik.ble.helper.util

internal object ChannelFormatter : (Long) -> String {
    override fun invoke(it: Long): String = if (it == 0xFFL) "全部通道" else "通道${it}"
}
