/*
 * Sample record declaring its fields as delegates over one shared buffer; each field is decoded on
 * first access, and fields may read the same bytes.
 */
package com.jalrovik.ble.helper.convert

import java.nio.ByteBuffer

data class DataTest(
    override var buffer: ByteBuffer,
) : BaseBtData(buffer) {

    val f by ShortD(1)
    val h by MShortD(1)
    val i by LongD(1)
    val k by MLongD(1)
    val l by FloatD(1)
    val m by MFloatD(1)
    val p by ByteArrayD(0..8) // byte[9]
    val q by StringD(0..9)
    val r by IntD(1)
    val t by MIntD(1)
}
