/*
 * Labels a number as "E" followed by it, so 5 gives "E5".
 */
package com.jalrovik.ble.helper.util

internal object ImpedanceText : (Long) -> String {
    override fun invoke(it: Long): String = "E$it"
}
