/*
 * Delegate returning a raw copy of an inclusive byte range of the buffer, so 0..8 gives 9 bytes.
 */
package com.jalrovik.ble.helper.convert

import kotlin.ranges.IntRange

class ByteArrayD(private val range: IntRange) : BaseProperty<ByteArray>() {
    override val result: ByteArray by lazy {

        val b = ByteArray(range.last - range.first + 1)
        // 此时position == range.first
        thisRef.buffer.position(range.first)
        // This moves the position to range.last + 1, and it is then reset to 0; a range past the
        // limit throws.
        thisRef.buffer.get(b)
        // 读取完毕之后 = range.last + 1
        thisRef.buffer.position(0)

        return@lazy b
    }
}
