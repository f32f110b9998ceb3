/*
 * Delegate that reads one byte at offset as unsigned and decodes it with BCD2Int, leaving the
 * buffer position untouched.
 */
package com.jalrovik.ble.helper.convert

import com.jalrovik.ble.helper.util.BCD2Int

class BCDInt(offset: Int) : BaseProperty<Int>() {
    override val result: Int by lazy { thisRef.buffer.get(offset).toUByte().BCD2Int() }
}
