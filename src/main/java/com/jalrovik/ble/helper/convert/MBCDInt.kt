/*
 * Decodes the byte at offset once through BCD2Int and wraps the result in Compose state.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jalrovik.ble.helper.util.BCD2Int

class MBCDInt(private val offset: Int) : BaseProperty<MutableState<Int>>() {
    override val result by lazy {
        // toUByte passes 0x99 as 153, not -103.
        mutableStateOf<Int>(thisRef.buffer[offset].toUByte().BCD2Int())
    }
}
