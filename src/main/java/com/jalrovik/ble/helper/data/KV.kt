/*
 * Exposes the default MMKV store, created lazily on first access.
 */
package com.jalrovik.ble.helper.data

import com.tencent.mmkv.MMKV

object KV {
    var token: String = ""
    val mmkv by lazy { MMKV.defaultMMKV() }
}
