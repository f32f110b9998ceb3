/*
 * Decodes bytes with the given charset into Compose state on first access and drops trailing NUL
 * padding.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.nio.charset.Charset
import kotlin.ranges.IntRange

class MStringD(
    private val range: IntRange? = null,
    private val charset: Charset = Charsets.UTF_8,
) : BaseProperty<MutableState<String>>() {

    override val result by lazy {
        var (start, end) = listOf(0, 0)
        // Without a range, everything from index 0 up to limit minus one is read.
        if (range == null) {
            end = thisRef.buffer.limit() - 1
        } else {
            start = range.first
            end = range.last
        }
        val b = ByteArray(end - start + 1)
        // A range past the limit makes get throw BufferUnderflowException.
        thisRef.buffer.position(start)
        thisRef.buffer.get(b)
        thisRef.buffer.position(0)
        // Only trailing zero chars are trimmed; a NUL in the middle stays.
        mutableStateOf<String>(String(b, charset).trimEnd(0.toChar()))
    }
}
