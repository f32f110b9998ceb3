/*
 * Reads a four-byte float at offset once, in the buffer's byte order, as Compose state.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class MFloatD(private val offset: Int) : BaseProperty<MutableState<Float>>() {
    override val result by lazy {
        mutableStateOf<Float>(thisRef.buffer.getFloat(offset))
    }
}
