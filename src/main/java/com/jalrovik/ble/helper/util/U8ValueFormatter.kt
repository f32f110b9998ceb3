/*
 * Formats a byte payload read by leNumber as text, with an optional unit.
 */
package com.jalrovik.ble.helper.util

internal class U8ValueFormatter(
    private val valueText: ((Long) -> String)?,
    private val unit: String,
) : (ByteArray) -> String {
    override fun invoke(value: ByteArray): String {
        val raw = ProtocolPayloadTranslator.leNumber(value)
        // A non-null valueText wins; otherwise appendUnit joins the number and unit.
        valueText?.invoke(raw)?.let { return it }
        return ProtocolPayloadTranslator.appendUnit(raw.toString(), unit)
    }
}
