/*
 * Groups a service UUID with its read, write, indicate and notify characteristic UUIDs and a
 * channel tag; unset characteristics keep the default string, and the tag defaults to WRITE_IPG.
 */
package com.jalrovik.ble.helper.bean

import java.io.Serializable

data class UUIDData(
    var uuidService: String,
    var uuidRead: String = "00000000-0000-0000-0000-000000000000",
    var uuidWrite: String = "00000000-0000-0000-0000-000000000000",
    var uuidIndicate: String = "00000000-0000-0000-0000-000000000000",
    var uuidNotify: String = "00000000-0000-0000-0000-000000000000",
    var tag: UUIDTAG = UUIDTAG.WRITE_IPG,
) : Serializable
