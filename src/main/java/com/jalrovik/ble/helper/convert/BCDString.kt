/*
 * Delegate that copies an inclusive byte range out of the owner's buffer and formats it with
 * BCDString, joined by separator.
 */
package com.jalrovik.ble.helper.convert

import com.jalrovik.ble.helper.util.BCDString
import kotlin.ranges.IntRange

class BCDString(
    private val range: IntRange,
    private val separator: String = "",
) : BaseProperty<String>() {
    override val result: String by lazy {


        // The range is inclusive, so 2..5 gives 4 bytes.
        val b = ByteArray(range.last - range.first + 1)
        // 此时position == range.first
        thisRef.buffer.position(range.first)
        // The relative get moves the position, so it is reset to 0 afterwards; a range past the
        // limit throws BufferUnderflowException.
        thisRef.buffer.get(b)
        // 读取完毕之后 = range.last + 1
        thisRef.buffer.position(0)
        return@lazy b.BCDString(separator)
    }
}
