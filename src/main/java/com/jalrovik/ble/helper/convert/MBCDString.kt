/*
 * Copies an inclusive byte range once and converts it with BCDString and separator into Compose
 * state.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jalrovik.ble.helper.util.BCDString
import kotlin.ranges.IntRange

class MBCDString(
    private val range: IntRange,
    private val separator: String = "",
) : BaseProperty<MutableState<String>>() {
    override val result by lazy<MutableState<String>> {
        // The range is inclusive: 2..4 gives three bytes.
        val b = ByteArray(range.last - range.first + 1)
        thisRef.buffer.position(range.first)
        thisRef.buffer.get(b)
        // Position is reset to zero, not restored to its earlier value.
        thisRef.buffer.position(0)
        mutableStateOf<String>(b.BCDString(separator))
    }
}
