/*
 * Keeps an elliptic-curve signing key pair for the app in the Android keystore, and keeps
 * per-device identities (a 65-byte public key and a 32-byte fingerprint) in private shared
 * preferences. Each identity is stored under a record key built from the fingerprint's hex, plus
 * an "alias.<deviceId>" entry that holds the fingerprint. Loading reads the alias first and then
 * the record; clearing removes both.
 */
package com.jalrovik.ble.helper.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.blankj.utilcode.util.Utils
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec

object AndroidSecurityStore {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val IDENTITY_ALIAS = "ens_app_identity_p256_v2"
    private const val PREFS = "ens_app_security_v2"

    fun identityKeyPair(): KeyPair {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // The stored pair is reused only when both the private key and its certificate's public
        // key are present; otherwise a new pair is generated under the same alias.
        val privateKey = store.getKey(IDENTITY_ALIAS, null) as? PrivateKey
        val publicKey = store.getCertificate(IDENTITY_ALIAS)?.publicKey
        if (privateKey != null && publicKey != null) return KeyPair(publicKey, privateKey)
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        // The key is created on the secp256r1 curve for signing and verifying, and it allows
        // SHA-256 digests as well as none.
        generator.initialize(
            KeyGenParameterSpec.Builder(IDENTITY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
                .build(),
        )
        return generator.generateKeyPair()
    }

    fun loadEnsIdentity(deviceId: String): EnsIdentity? {
        val prefs = Utils.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns null when the device has no alias entry.
        val fingerprint = prefs.getString("alias.$deviceId", null)?.let(::hexBytes) ?: return null
        val key = recordKey(fingerprint)
        val publicKey = prefs.getString("$key.public", null)?.let(::hexBytes) ?: return null
        // Wrong-length data yields null rather than a partial identity.
        return if (fingerprint.size == 32 && publicKey.size == 65) EnsIdentity(publicKey, fingerprint) else null
    }

    fun saveEnsIdentity(deviceId: String, publicKey: ByteArray, fingerprint: ByteArray) {
        // Throws IllegalArgumentException on other sizes, so nothing is written.
        require(publicKey.size == 65 && fingerprint.size == 32)
        val key = recordKey(fingerprint)
        Utils.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("$key.fingerprint", fingerprint.hex())
            .putString("$key.public", publicKey.hex())
            .putString("alias.$deviceId", fingerprint.hex())
            .apply()
    }

    // Removes both the entries keyed by device id and those keyed by the stored fingerprint.
    fun clearRecord(deviceId: String) {
        val prefs = Utils.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ensKey = prefs.getString("alias.$deviceId", null)?.let(::hexBytes)?.let(::recordKey)
        // The inner apply is Kotlin's scope function on the same editor; the final apply() writes
        // the edits.
        prefs.edit().remove("$deviceId.fingerprint").remove("$deviceId.public").remove("$deviceId.slot")
            .remove("alias.$deviceId")
            .apply {
                if (ensKey != null) {
                    remove("$ensKey.fingerprint").remove("$ensKey.public").remove("$ensKey.slot")
                }
            }
            .apply()
    }

    data class EnsIdentity(val publicKey: ByteArray, val fingerprint: ByteArray)

    /**
     * For example, fingerprint bytes 0x0a, 0xff give "ens.0aff".
     */
    private fun recordKey(fingerprint: ByteArray) = "ens.${fingerprint.hex()}"

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it)
    }

    /**
     * For example, "0aff" splits into "0a" and "ff", giving bytes 10 and -1; text that is not hex
     * throws NumberFormatException.
     */
    private fun hexBytes(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
