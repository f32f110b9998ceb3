/*
 * Saves an ECDSBean as JSON in the app's internal files directory, reads it back, and decodes
 * encoded EC keys into JCE key objects. Saving and loading build the same path, the internal files
 * path plus '/' plus fileName, so a bean saved under a name is read from that file. Loading keeps
 * only publicKey, privateKey and publicStart from the JSON, then rebuilds the private key object
 * from its PKCS#8 bytes.
 */
package com.jalrovik.ble.helper.util.encrypt

import android.text.TextUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.jalrovik.ble.helper.util.encrypt.secretkey.ECDSBean
import com.google.gson.reflect.TypeToken
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import kotlin.jvm.JvmStatic

object XECDSALoadDERKeys {
    private const val ALGORITHM = "EC"

    @JvmStatic
    fun saveSecreKey(fileName: String?, ecdsBean: ECDSBean?) {
        val json = GsonUtils.toJson(ecdsBean)
        // An empty JSON string aborts without writing anything.
        if (TextUtils.isEmpty(json)) {
            LogUtils.d("保存失败")
            return
        }

        val path = PathUtils.getInternalAppFilesPath() + '/' + fileName
        // The boolean result is only logged, so the caller is never told whether the write failed.
        val result = FileIOUtils.writeFileFromString(path, json)
        LogUtils.d("保存结果：$result")
    }

    @JvmStatic
    fun loadingSecretKey(fileName: String?): ECDSBean? {
        val path = PathUtils.getInternalAppFilesPath() + '/' + fileName
        val json = FileIOUtils.readFile2String(path)
        // A null read returns null, which generatePublicPrivateKey takes as the signal to generate
        // and save a new pair.
        if (json == null) {
            LogUtils.d("公私钥读取失败（1）")
            return null
        }

        val ecdsBean = ECDSBean()
        try {
            // Parsed as a generic map so each field can be checked by key. Any exception during
            // parsing or conversion returns null rather than a partial bean.
            val map: Map<String, Any?> = GsonUtils.fromJson(
                json,
                object : TypeToken<Map<String?, Any?>?>() {}.type
            )
            // Keys absent from the JSON leave those fields at the bean's defaults.
            if (map.isNotEmpty()) {
                if (map.containsKey("publicKey")) {
                    val value = map["publicKey"]
                    ecdsBean.publicKey = (value as ArrayList<Byte>).toByteArray()
                }
                if (map.containsKey("privateKey")) {
                    val value = map["privateKey"]
                    ecdsBean.privateKey = (value as ArrayList<Byte>).toByteArray()
                }
                if (map.containsKey("publicStart")) {
                    val value = map["publicStart"]
                    ecdsBean.publicStart = (value as ArrayList<Byte>).toByteArray()
                }
            }
        } catch (ex: Exception) {
            LogUtils.d("公私钥读取失败（2）")
            return null
        }

        /* 解码对应的公私钥 */
        ecdsBean.privateKeyObj = loadECDSAPrivateKey(ecdsBean.privateKey)
        LogUtils.d("公私钥读取成功")
        return ecdsBean
    }

    /**
     * Decodes both keys and only logs them. Nothing is returned or stored.
     */
    fun loadingPublicPrivateKey(publicKeyBytes: ByteArray?, privateKeyBytes: ByteArray?) {
        try {
            // 加载公钥
            val publicKey = loadECDSAPublicKey(publicKeyBytes)

            // 加载私钥
            val privateKey = loadECDSAPrivateKey(privateKeyBytes)
            if (publicKey != null) {
                LogUtils.d("ECDSA Public Key: $publicKey")
                LogUtils.d("ECDSA Public Key Hex: " + bytesToHex(publicKey.encoded))
            }
            if (privateKey != null) {
                LogUtils.d("ECDSA Private Key: ${privateKey.algorithm}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Expects the full X.509 SubjectPublicKeyInfo bytes, which are publicStart followed by the
     * 65-byte point, not the stripped 64-byte publicKey. Returns null on any failure.
     */
    private fun loadECDSAPublicKey(publicKeyBytes: ByteArray?): PublicKey? {
        try {
            val keyFactory = KeyFactory.getInstance(ALGORITHM)
            val keySpec = X509EncodedKeySpec(publicKeyBytes)
            return keyFactory.generatePublic(keySpec)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e(e.message)
            return null
        }
    }

    /**
     * Expects PKCS#8 bytes such as the stored privateKey, and returns null on any failure.
     */
    private fun loadECDSAPrivateKey(privateKeyBytes: ByteArray?): PrivateKey? {
        try {
            val keyFactory = KeyFactory.getInstance(ALGORITHM)
            val keySpec = PKCS8EncodedKeySpec(privateKeyBytes)
            return keyFactory.generatePrivate(keySpec)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e(e.message)
            return null
        }
    }

    /**
     * Upper-case form: each byte becomes two hex digits and a space, e.g. 0x0A gives "0A ".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val result = StringBuilder()
        for (b in bytes) {
            result.append(String.format("%02X ", b))
        }
        return result.toString()
    }
}
