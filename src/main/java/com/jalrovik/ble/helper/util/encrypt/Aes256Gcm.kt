/*
 * Wraps JCE AES in GCM mode with a 128-bit tag. encrypt and decrypt each build a fresh Cipher and
 * bind the additional authenticated data before the payload. Any exception becomes a logged null,
 * so callers must check for null rather than catch.
 */
package com.jalrovik.ble.helper.util.encrypt

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.helper.security.EnsAppSecurityCrypto
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Aes256Gcm {
    private const val AES = "AES"
    private const val AES_GCM = "AES/GCM/NoPadding"
    private const val HMAC_SHA256 = "HmacSHA256"
    /**
     * In encrypt, doFinal appends a 16-byte tag to the ciphertext, and decrypt expects that tag at
     * the end of data.
     */
    private const val TAG_BIT_LEN = 128
    private val INFO = "ENS-STIM-SESSION-KEY-V1".toByteArray(Charsets.US_ASCII)

    fun encrypt(key: ByteArray, iv: ByteArray, data: ByteArray, aad: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, AES), GCMParameterSpec(TAG_BIT_LEN, iv))
            // AAD must be supplied before doFinal, and the same bytes must be given to decrypt.
            cipher.updateAAD(aad)
            cipher.doFinal(data)
        } catch (e: Exception) {
            LogUtils.e("AES-GCM加密失败:" + e.message)
            null
        }
    }

    fun decrypt(key: ByteArray, iv: ByteArray, data: ByteArray, aad: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, AES), GCMParameterSpec(TAG_BIT_LEN, iv))
            // If the aad or iv differ from those used to encrypt, or the data was altered, tag
            // checking throws and the method returns null.
            cipher.updateAAD(aad)
            cipher.doFinal(data)
        } catch (e: Exception) {
            LogUtils.e("AES-GCM解密失败:" + e.message)
            null
        }
    }

    /**
     * Builds the IV from a prefix and a counter. GCM must never reuse an IV under the same key, so
     * each message needs a distinct counter.
     */
    fun nonce(ivPrefix: ByteArray, counter: ULong): ByteArray = EnsAppSecurityCrypto.nonce(ivPrefix, counter)
}
