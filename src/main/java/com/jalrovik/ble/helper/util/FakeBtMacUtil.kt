/*
 * Provides a six-byte pseudo MAC that persists across runs: the mac1 getter reads it from MMKV
 * under FAKE_MAC_KEY, or generates and stores a new one the first time, then caches it in mac.
 */
package com.jalrovik.ble.helper.util

import com.jalrovik.ble.helper.data.KV
import java.security.MessageDigest
import java.util.UUID

object FakeBtMacUtil {

    val FAKE_MAC_KEY = "fake_mac_key"
    var mac: ByteArray? = null
    val mac1: ByteArray
        get() {
            if (mac == null) {
                mac = KV.mmkv.getBytes(FAKE_MAC_KEY)
                if (mac == null) {
                    mac = generateMac()
                    KV.mmkv.putBytes(FAKE_MAC_KEY, mac!!)
                }
            }
            return mac!!
        }


    /**
     * Takes the first six bytes of the SHA-256 hash of a random UUID string.
     */
    fun generateMac(): ByteArray {
        // 生成一个 UUID 作为随机数源
        val uuid = UUID.randomUUID()
        // 将 UUID 转换为字符串
        val combinedString = uuid.toString()

        // 使用 SHA-256 生成哈希
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(combinedString.toByteArray())

        return hash.copyOfRange(0, 6)
    }
}
