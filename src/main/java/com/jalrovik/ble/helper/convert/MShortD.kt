/*
 * Reads one byte at offset once as unsigned, so 0xFF gives 255, held in Compose state.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class MShortD(private val offset: Int) : BaseProperty<MutableState<Short>>() {
    override val result by lazy {
        mutableStateOf<Short>(thisRef.buffer[offset].toUByte().toShort())
    }
}
