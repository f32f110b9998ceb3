/*
 * Reads a 16-bit field at offset once and holds it in Compose state.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class MIntD(private val offset: Int) : BaseProperty<MutableState<Int>>() {
    override val result: MutableState<Int> by lazy {
        // Widening is unsigned: 0xFFFF becomes 65535, not -1.
        mutableStateOf<Int>(
            thisRef.buffer.getShort(offset).toUShort()
                .toInt()
        )
    }
}
