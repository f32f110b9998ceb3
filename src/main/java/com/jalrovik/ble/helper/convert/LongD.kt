/*
 * Reads four bytes at offset once, as an unsigned number.
 */
package com.jalrovik.ble.helper.convert

class LongD(private val offset: Int) : BaseProperty<Long>() {

    override val result by lazy<Long> {
        thisRef.buffer.getInt(offset).toUInt().toLong()
    }
}
