/*
 * Maps 1 and 2 to fixed electrode labels, and any other value to an unknown label showing the
 * number.
 */
package com.jalrovik.ble.helper.util

internal object ElectrodeInfoText : (Long) -> String {
    override fun invoke(it: Long): String = when (it) {
        1L -> "单根电极"
        2L -> "双根电极"
        else -> "未知($it)"
    }
}
