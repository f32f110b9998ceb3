/*
 * Delegate reading two bytes at offset as an unsigned value, so a short of -1 yields 65535.
 */
package com.jalrovik.ble.helper.convert

class IntD(private val offset: Int) : BaseProperty<Int>() {
    override val result: Int by lazy {
        thisRef.buffer.getShort(offset).toUShort().toInt()
    }
}
