/*
 * Labels an integer as "E" followed by it, so 4 gives "E4".
 */
package com.jalrovik.ble.helper.util

internal object ElectrodeBitText : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence = "E$it"
}
