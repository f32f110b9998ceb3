/*
 * Reads the byte at offset once as unsigned: 0xFF gives 255.
 */
package com.jalrovik.ble.helper.convert

class ShortD(private val offset: Int) : BaseProperty<Short>() {

    override val result by lazy {
        thisRef.buffer[offset].toUByte().toShort()
    }
}
