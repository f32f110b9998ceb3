/*
 * Maps codes 0 to 3 to off, low-pass, high-pass and band-pass labels; any other code prints as
 * "未知(n)" (unknown).
 */
package com.jalrovik.ble.helper.util

internal object SignalAcquisitionFormatter : (Long) -> String {
    override fun invoke(it: Long): String = when (it) {
        0L -> "关闭"
        1L -> "低通"
        2L -> "高通"
        3L -> "带通"
        else -> "未知($it)"
    }
}
