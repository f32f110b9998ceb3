/*
 * Provides the P-256 building blocks of the security handshake: key pairs and their 65-byte
 * uncompressed encoding, ECDH, ECDSA over a precomputed SHA-256 hash, the signed challenge
 * transcript, HKDF-SHA256 session key derivation and per-message nonces. Signatures move between
 * callers as 64-byte r||s and are converted to and from DER around the Java Signature API. The
 * ECDH secret and a finish hash feed deriveAppSessionKeys, and the IV prefixes it returns are
 * meant for nonce.
 */
package com.jalrovik.ble.helper.security

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object EnsAppSecurityCrypto {
    private val challengeLabel = "ENS-CP-SEC-v1".toByteArray(Charsets.US_ASCII)
    private val hkdfLabel = "ENS-CP-GCM-v1".toByteArray(Charsets.US_ASCII)

    fun generateP256KeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()

    // Uncompressed SEC1 form: 0x04 || X || Y
    fun publicKeyRaw(publicKey: PublicKey): ByteArray {
        val key = publicKey as ECPublicKey
        // Each coordinate is padded to 32 bytes, so the result is always 65 bytes; a key that is
        // not an ECPublicKey fails the cast above.
        return byteArrayOf(0x04) +
            fixed32(key.w.affineX) +
            fixed32(key.w.affineY)
    }

    fun publicKeyFromRaw(raw: ByteArray): PublicKey {
        require(raw.size == 65 && raw[0] == 0x04.toByte()) {
            "P-256 public key must be uncompressed 65-byte form"
        }
        // Curve parameters are taken from a freshly generated P-256 key
        val params = (generateP256KeyPair().public as ECPublicKey).params
        // Both coordinates are read as unsigned big-endian numbers, so a high first byte does not
        // make them negative.
        val point = ECPoint(
            BigInteger(1, raw.copyOfRange(1, 33)),
            BigInteger(1, raw.copyOfRange(33, 65))
        )
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
    }

    fun ecdh(privateKey: PrivateKey, peerPublicRaw: ByteArray): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKeyFromRaw(peerPublicRaw), true)
        // The result is trimmed to 32 bytes.
        val secret = agreement.generateSecret()
        // Keep the trailing 32 bytes if the provider returns a longer secret
        return if (secret.size == 32) secret else secret.copyOfRange(secret.size - 32, secret.size)
    }

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun signHash(privateKey: PrivateKey, hash: ByteArray): ByteArray {
        require(hash.size == 32)
        // NONEwithECDSA signs the given bytes as they are, so the caller hashes first, for example
        // with sha256.
        val signature = Signature.getInstance("NONEwithECDSA")
        signature.initSign(privateKey)
        signature.update(hash)
        // The provider returns a DER SEQUENCE of two INTEGERs, which is reduced to fixed 32-byte r
        // and s.
        return derToRawSignature(signature.sign())
    }

    fun verifyHash(publicKeyRaw: ByteArray, hash: ByteArray, rawSignature: ByteArray): Boolean {
        // Wrong sizes return false instead of throwing.
        if (hash.size != 32 || rawSignature.size != 64) return false
        val signature = Signature.getInstance("NONEwithECDSA")
        signature.initVerify(publicKeyFromRaw(publicKeyRaw))
        signature.update(hash)
        return signature.verify(rawToDerSignature(rawSignature))
    }

    fun challengeTranscript(
        securityVersion: Byte,
        appRandom: ByteArray,
        appEphemeralPublic: ByteArray,
        appIdentityPublic: ByteArray,
        protocolSlot: Byte,
        ensRandom: ByteArray,
        ensEphemeralPublic: ByteArray,
        ensIdentityPublic: ByteArray
    ): ByteArray {
        // Field order must match the peer's exactly, or signatures over the hash of this
        // transcript will not verify.
        val transcript = ByteArrayOutputStream()
        transcript.write(challengeLabel)
        transcript.write(byteArrayOf(securityVersion))
        transcript.write(appRandom)
        transcript.write(appEphemeralPublic)
        transcript.write(appIdentityPublic)
        transcript.write(byteArrayOf(protocolSlot))
        transcript.write(ensRandom)
        transcript.write(ensEphemeralPublic)
        transcript.write(ensIdentityPublic)
        return transcript.toByteArray().also {
            // With 32-byte randoms and 65-byte keys: 13 label + 1 + 32 + 65 + 65 + 1 + 32 + 65 +
            // 65 = 339, so any other input size fails here.
            require(it.size == 339)
        }
    }

    fun deriveAppSessionKeys(
        sharedSecret: ByteArray,
        appRandom: ByteArray,
        ensRandom: ByteArray,
        finishHash: ByteArray
    ): SessionKeys {
        // Salt is appRandom||ensRandom and info is the label followed by finishHash, so both sides
        // must pass the same values in the same order.
        val material = hkdfSha256(
            salt = appRandom + ensRandom,
            ikm = sharedSecret,
            info = hkdfLabel + finishHash,
            length = 72
        )
        // Layout: two 32-byte keys followed by two 4-byte IV prefixes
        return SessionKeys(
            txKey = material.copyOfRange(0, 32),
            rxKey = material.copyOfRange(32, 64),
            txIvPrefix = material.copyOfRange(64, 68),
            rxIvPrefix = material.copyOfRange(68, 72)
        ).also { material.fill(0) }
    }

    fun nonce(ivPrefix: ByteArray, counter: ULong): ByteArray {
        require(ivPrefix.size == 4)
        // ByteBuffer writes big-endian, so counter 1 gives the prefix followed by 00 00 00 00 00
        // 00 00 01, a 12-byte nonce.
        val counterBytes = ByteBuffer.allocate(8).putLong(counter.toLong()).array()
        return ivPrefix + counterBytes
    }

    fun hkdfSha256(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The limit keeps the block counter within one byte, at most 255 blocks of 32 bytes.
        require(length in 1..(255 * 32))
        val prk = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(salt, "HmacSHA256"))
        }.doFinal(ikm)

        val output = ByteArrayOutputStream()
        var previous = ByteArray(0)
        var counter = 1
        // Each block is HMAC(prk, previous block || info || counter); for length 72 three blocks
        // (96 bytes) are made and the output is cut to 72.
        while (output.size() < length) {
            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(prk, "HmacSHA256"))
            }
            previous = mac.doFinal(previous + info + byteArrayOf(counter.toByte()))
            output.write(previous)
            counter++
        }
        prk.fill(0)
        previous.fill(0)
        return output.toByteArray().copyOf(length)
    }

    // Left-pads or truncates the big-endian value to exactly 32 bytes
    private fun fixed32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == 32 -> raw
            // BigInteger.toByteArray can add a leading zero sign byte, giving 33 bytes; dropping
            // it leaves the 32 value bytes.
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    private fun derToRawSignature(der: ByteArray): ByteArray {
        require(der[0] == 0x30.toByte())
        // Skips the SEQUENCE tag and its single length byte; each INTEGER length is likewise read
        // as one byte.
        var offset = 2
        require(der[offset++] == 0x02.toByte())
        val rLength = der[offset++].toInt() and 0xff
        val r = der.copyOfRange(offset, offset + rLength)
        offset += rLength
        require(der[offset++] == 0x02.toByte())
        val sLength = der[offset++].toInt() and 0xff
        val s = der.copyOfRange(offset, offset + sLength)
        return fixed32(BigInteger(1, r)) + fixed32(BigInteger(1, s))
    }

    private fun rawToDerSignature(raw: ByteArray): ByteArray {
        val r = derInteger(raw.copyOfRange(0, 32))
        val s = derInteger(raw.copyOfRange(32, 64))
        val body = r + s
        // The body is at most two 35-byte INTEGERs, 70 bytes, so its length fits in the one length
        // byte.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun derInteger(value: ByteArray): ByteArray {
        val firstNonZero = value.indexOfFirst { it != 0.toByte() }
        val trimmed = if (firstNonZero < 0) {
            byteArrayOf(0)
        } else {
            value.copyOfRange(firstNonZero, value.size)
        }
        // DER INTEGERs are signed, so a value whose first byte is 0x80 or more gets a zero byte in
        // front, e.g. 32 bytes starting 0x9A become 02 21 00 9A ...
        val withSignByte = if (trimmed[0].toInt() and 0x80 != 0) byteArrayOf(0) + trimmed else trimmed
        return byteArrayOf(0x02, withSignByte.size.toByte()) + withSignByte
    }
}
