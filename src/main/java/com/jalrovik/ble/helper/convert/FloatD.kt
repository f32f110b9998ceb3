/*
 * Delegate reading four bytes at offset as a Float in the buffer's byte order, without moving the
 * position.
 */
package com.jalrovik.ble.helper.convert

class FloatD(private val offset: Int) : BaseProperty<Float>() {
    override val result: Float by lazy {
        thisRef.buffer.getFloat(offset)
    }
}
