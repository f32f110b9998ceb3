/*
 * Shows the bytes through printHex, or "空" (empty) when there are none.
 */
package com.jalrovik.ble.helper.util

internal object ReservedSpecFormatter : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String = if (value.isEmpty()) "空" else value.printHex()
}
