/*
 * Serializable error value pairing a message text with an integer code.
 */
package com.jalrovik.ble.helper.bean

import java.io.Serializable

data class ResError(
    var msg: String,
    var ipgCode: Int,
): Serializable
