/*
 * Runs a builder lambda with the ByteBuffer as receiver and returns what it builds unchanged.
 */
package com.jalrovik.ble.helper.util

import com.jalrovik.ble.helper.convert.BaseBtData
import java.nio.ByteBuffer

inline fun <T : BaseBtData> ByteBuffer.toBtData(build: ByteBuffer.() -> T): T {
    return build()
}

inline fun <T : BaseBtData> ByteBuffer.toListBtData(build: ByteBuffer.() -> List<T>): List<T> {
    return build()
}
