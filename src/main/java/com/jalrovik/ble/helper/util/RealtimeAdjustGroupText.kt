/*
 * Shows zero as a fixed group-parameter label and any other value as "P" plus it, so 5 gives "P5".
 */
package com.jalrovik.ble.helper.util

internal object RealtimeAdjustGroupText : (Long) -> String {
    override fun invoke(it: Long): String = if (it == 0L) "组参数" else "P$it"
}
