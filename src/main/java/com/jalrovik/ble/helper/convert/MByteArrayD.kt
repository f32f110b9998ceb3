/*
 * Copies an inclusive byte range out of the buffer on first access and exposes that copy as
 * Compose state.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.ranges.IntRange

class MByteArrayD(
    private val range: IntRange,
) : BaseProperty<MutableState<ByteArray>>() {

    override val result by lazy {
        val b = ByteArray(range.last - range.first + 1)
        thisRef.buffer.position(range.first)
        thisRef.buffer.get(b)
        // Leaves position at zero, whatever it was before.
        thisRef.buffer.position(0)
        mutableStateOf<ByteArray>(b)
    }
}
