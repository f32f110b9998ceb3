/*
 * Decodes an inclusive byte range, or the whole buffer up to its limit, into a String computed
 * once.
 */
package com.jalrovik.ble.helper.convert

import java.nio.charset.Charset
import kotlin.ranges.IntRange

class StringD(
    private val range: IntRange? = null,
    private val charset: Charset = Charsets.UTF_8,
) : BaseProperty<String>() {

    override val result by lazy {
        var (start, end) = listOf(0, 0)
        if (range == null) {
            end = thisRef.buffer.limit() - 1
        } else {
            start = range.first
            end = range.last
        }
        // A range past the limit makes get throw BufferUnderflowException.
        val b = ByteArray(end - start + 1)
        thisRef.buffer.position(start)
        thisRef.buffer.get(b)
        // Position is reset to zero afterwards.
        thisRef.buffer.position(0)
        String(b, charset).trimEnd(0.toChar())
    }
}
