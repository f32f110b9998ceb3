/*
 * Provides one shared instance that creates or reloads a secp256r1 key pair and signs data with
 * it. generatePublicPrivateKey first asks XECDSALoadDERKeys for a bean stored under fileName. Only
 * when none is found does it generate a pair, split the encoded public key into a 26-byte header
 * and a 65-byte point, and save the bean. autographPublicKey signs with SHA256withECDSA, then
 * parsingSignature and copyDerInteger turn the DER signature into a fixed 64-byte r||s array.
 */
package com.jalrovik.ble.helper.util.encrypt

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.helper.util.encrypt.secretkey.ECDSBean
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class ECDSAKeyGeneration {
    companion object {
        /**
         * Created through InstanceHolder when the companion initializes.
         */
        val instance = InstanceHolder.holder
        /**
         * Masks the sign-extended byte to 0..255, e.g. (byte)0xA0 gives 160, not -96.
         */
        private fun unsignedByte(x: Int): Int = x and 0xff
    }

    private object InstanceHolder {
        val holder = ECDSAKeyGeneration()
    }

    /**
     * 生成对应的 公私钥
     * 已保存则直接读取，否则生成后保存
     */
    fun generatePublicPrivateKey(fileName: String?): ECDSBean? {
        try {
            val bean: ECDSBean?
            val loadSecretKey = XECDSALoadDERKeys.loadingSecretKey(fileName)
            if (loadSecretKey != null) {
                bean = loadSecretKey
                LogUtils.d(bean.toString())
                return bean
            }

            bean = ECDSBean()
            val keyPair: KeyPair = generateECDSAKeyPair("secp256r1")
            bean.publicKeyObj = keyPair.public
            bean.privateKeyObj = keyPair.private
            // Encoded forms: PKCS#8 for the private key, X.509 SubjectPublicKeyInfo for the public
            // key.
            val pkcs8: ByteArray? = bean.privateKeyObj?.encoded
            val spki: ByteArray? = bean.publicKeyObj?.encoded
            bean.privateKey = pkcs8
            bean.privateKey16 = bytesToHex(pkcs8)
            // For a P-256 key the SubjectPublicKeyInfo is 91 bytes: a 26-byte algorithm header,
            // then the 65-byte uncompressed point 0x04||X||Y. The header is kept as publicStart.
            val publicStart = ByteArray(26)
            if (spki != null) {
                System.arraycopy(spki, 0, publicStart, 0, publicStart.size)
            }
            bean.publicStart = publicStart
            bean.publicStart16 = bytesToHex(publicStart)
            /* 65 */
            val publicKey = ByteArray(65)
            if (spki != null) {
                System.arraycopy(spki, 26, publicKey, 0, publicKey.size)
            }
            // Stored as the 64-byte X||Y form once the 0x04 marker is stripped.
            bean.publicKey = normalizePublicKey(publicKey)
            bean.publicKey16 = bytesToHex(bean.publicKey)
            XECDSALoadDERKeys.saveSecreKey(fileName, bean)
            LogUtils.d(bean.toString())
            return bean
        } catch (ex: Exception) {
            ex.printStackTrace()
            LogUtils.e(ex.message)
            return null
        }
    }

    /**
     * 用私钥签名，返回 raw (r||s) 签名
     */
    fun autographPublicKey(privateKey: PrivateKey?, signContent: ByteArray?): ByteArray {
        try {
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(privateKey)
            signature.update(signContent)
            val signContentByte = signature.sign()
            LogUtils.d("signContentByte Len:${signContentByte.size} data:${bytesToHex(signContentByte)}")

            /* 解析对应的签名数据 */
            return parsingSignature(signContentByte)
        } catch (ex: Exception) {
            ex.printStackTrace()
            LogUtils.e(ex.printStackTrace())
        }

        return ByteArray(0)
    }

    /**
     * Only a 65-byte input starting with 0x04 loses its first byte, giving 64 bytes. Any other
     * input, including an already stripped 64-byte key, is returned unchanged, and null becomes an
     * empty array.
     */
    fun normalizePublicKey(publicKey: ByteArray?): ByteArray {
        if (publicKey == null) return ByteArray(0)
        return if (publicKey.size == 65 && publicKey[0] == 0x04.toByte()) {
            publicKey.copyOfRange(1, publicKey.size)
        } else {
            publicKey
        }
    }

    /*** 生成 EC 密钥对 */
    @Throws(NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
    private fun generateECDSAKeyPair(curveName: String): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("EC")
        val ecSpec = ECGenParameterSpec(curveName)
        // An unknown curve name throws to the caller, where generatePublicPrivateKey turns it into
        // null.
        keyGen.initialize(ecSpec, SecureRandom())

        return keyGen.generateKeyPair()
    }

    /**
     * 解析DER签名成 raw
     */
    private fun parsingSignature(signature: ByteArray): ByteArray {

        /* 暂存*/
        val sign = ByteArray(64);
        // Walks the DER form SEQUENCE { INTEGER r, INTEGER s }: tag 0x30 and one length byte, then
        // tag 0x02 with a length and value for r, then the same for s. A tag mismatch returns the
        // still-zero buffer. An index out of range is caught, so the result is always 64 bytes.
        try {

            var index = 0;
            if (signature[index++] != 0x30.toByte()) return sign

            // Skips the SEQUENCE length, which is read as a single byte.
            index++
            if (signature[index++] != 0x02.toByte()) return sign

            // r can be 33 bytes when a leading 0x00 keeps it positive, or under 32 when its high
            // bytes are zero. copyDerInteger evens out both cases.
            val rLen = signature[index++].toInt().let(::unsignedByte);
            val rValue = signature.copyOfRange(index, index + rLen);
            index += rLen;

            if (signature[index++] != 0x02.toByte()) return sign

            val sLen = signature[index++].toInt().let(::unsignedByte);
            val sValue = signature.copyOfRange(index, index + sLen);

            // r fills bytes 0..31 and s fills bytes 32..63, each right-aligned.
            copyDerInteger(rValue, sign,0)
            copyDerInteger(sValue, sign,32)

            LogUtils.d("rValue Len:${rValue.size} data:${bytesToHex(sign.copyOfRange(0,32))}")
            LogUtils.d("sValue Len:${sValue.size} data:${bytesToHex(sign.copyOfRange(32,64))}")
        } catch (ex: Exception) {
            ex.printStackTrace();
            LogUtils.e(ex.message)
        }

        return sign
    }

    private fun copyDerInteger(value: ByteArray, result: ByteArray, resultOffset: Int) {
        var start = 0
        // Skips leading zero bytes but keeps at least one, then right-aligns the last len bytes in
        // a 32-byte slot. For example, 33 bytes starting 00 8F copies the final 32 bytes, while a
        // 31-byte value lands at offset+1, leaving one zero pad byte.
        while (start < value.lastIndex && value[start] == 0x00.toByte()) {
            start++
        }

        val len = minOf(value.size - start, 32)
        System.arraycopy(value, value.size - len, result, resultOffset + 32 - len, len)
    }


    /* 获取 hex  */
    fun bytesToHex(bytes: ByteArray?): String {
        // Gives lower-case hex with a space after each byte, e.g. [0x0A, 0xFF] gives "0a ff ".
        // Null gives an empty string.
        val result = StringBuilder()
        for (b in bytes ?: return@bytesToHex "") {
            result.append(String.format("%02x", b)).append(" ")
        }
        return result.toString()
    }
}
