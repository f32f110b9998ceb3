/*
 * Maps properties onto overlapping bytes of one buffer, and several of them read offset 1 at
 * different widths.
 */
package com.jalrovik.ble.helper.convert

import androidx.compose.runtime.MutableState
import java.nio.ByteBuffer

data class User(
    override var buffer: ByteBuffer
) : BaseBtData(buffer) {
    val i: Int by IntD(1)
    val b: ByteArray by ByteArrayD(0..4)
    val c: ByteArray by ByteArrayD(1 until 2)
    val d: MutableState<Int> by MIntD(1)
    val e by ShortD(1)
    /**
     * Needs at least 20 bytes below the limit.
     */
    val str by StringD(0..19)
}
