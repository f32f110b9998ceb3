/*
 * Prefixes the raw number with "P", so 3 becomes "P3".
 */
package com.jalrovik.ble.helper.util

internal object StimGroupPFormatter : (Long) -> String {
    override fun invoke(it: Long): String = "P$it"
}
