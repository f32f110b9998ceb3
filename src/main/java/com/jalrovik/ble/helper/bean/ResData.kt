/*
 * Holds a parsed response; every field is nullable and defaults to null, so a bare ResData() is
 * valid and readers must null-check each field.
 */
package com.jalrovik.ble.helper.bean

import java.io.Serializable
import java.nio.ByteBuffer

data class ResData(
    var msg: String? = null,
    var data: ByteArray? = null,
    var cmd: Int? = null,
    var rn: Int? = null,
    var frameSum: Int? = null,
    var frameNum: Int? = null,
    var flag: Int? = null,
    var srcRole: Int? = null,
    var dstRole: Int? = null,
    var frameLen: Int? = null,
    var seq: Int? = null,
    var dataAll: ByteBuffer? = null
) : Serializable
