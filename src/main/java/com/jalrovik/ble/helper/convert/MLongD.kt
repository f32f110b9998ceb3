/*
 * Reads four bytes at offset once as unsigned, so 0xFFFFFFFF gives 4294967295, held in Compose
 * state.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class MLongD(private val offset: Int) : BaseProperty<MutableState<Long>>() {
    override val result by lazy {
        mutableStateOf<Long>(thisRef.buffer.getInt(offset).toUInt().toLong())
    }
}
