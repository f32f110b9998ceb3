/*
 * Parses the fixed-size Security Challenge payload into a SecurityChallengePayload, checking each
 * length-prefixed field and throwing IllegalArgumentException on any wrong length or leftover
 * bytes. The two compact 64-byte X||Y public keys are widened to the 65-byte SEC1 form that
 * EnsAppSecurityCrypto reads.
 */
package com.jalrovik.ble.helper.security

internal object EnsSecurityPayloadCodec {
    /**
     * Five fields with one length byte each: 3 + 33 + 65 + 65 + 65 = 231.
     */
    private const val CHALLENGE_PAYLOAD_SIZE = 231
    private const val COMPACT_PUBLIC_KEY_SIZE = 64
    private const val SEC1_PUBLIC_KEY_SIZE = 65
    private const val RAW_SIGNATURE_SIZE = 64

    fun parseChallenge(payload: ByteArray): SecurityChallengePayload {
        if (payload.size != CHALLENGE_PAYLOAD_SIZE) {
            throw IllegalArgumentException("invalid Security Challenge payload length ${payload.size}")
        }
        var offset = 0

        // Each field is a one-byte length followed by that many bytes
        fun field(expected: Int): ByteArray {
            if (offset >= payload.size) {
                throw IllegalArgumentException("missing Security Challenge field")
            }
            // The length byte is read as unsigned; it must equal the expected size, so fields
            // cannot vary in length.
            val length = payload[offset++].toInt() and 0xFF
            if (length != expected) {
                throw IllegalArgumentException(
                    "invalid Security Challenge field length $length, expected $expected"
                )
            }
            if (offset + length > payload.size) {
                throw IllegalArgumentException("truncated Security Challenge field")
            }
            return payload.copyOfRange(offset, offset + length).also {
                offset += length
            }
        }

        // The field order here fixes the wire layout: version and slot, random, ephemeral key,
        // identity key, signature.
        val versionAndSlot = field(2)
        val ensRandom = field(32)
        val ensEphemeralPublic = restoreSec1PublicKey(field(COMPACT_PUBLIC_KEY_SIZE))
        val ensIdentityPublic = restoreSec1PublicKey(field(COMPACT_PUBLIC_KEY_SIZE))
        val ensSignature = field(RAW_SIGNATURE_SIZE)
        // Trailing bytes are rejected; with a 231-byte payload and the sizes above, the fields end
        // exactly at the payload's end.
        if (offset != payload.size) {
            throw IllegalArgumentException("unexpected trailing Security Challenge data")
        }
        return SecurityChallengePayload(
            securityVersion = versionAndSlot[0],
            protocolSlot = versionAndSlot[1].toInt() and 0xFF,
            ensRandom = ensRandom,
            ensEphemeralPublic = ensEphemeralPublic,
            ensIdentityPublic = ensIdentityPublic,
            ensSignature = ensSignature
        )
    }

    fun restoreSec1PublicKey(compactPublicKey: ByteArray): ByteArray {
        require(compactPublicKey.size == COMPACT_PUBLIC_KEY_SIZE) {
            "compact P-256 public key must be 64 bytes"
        }
        return ByteArray(SEC1_PUBLIC_KEY_SIZE).also {
            // Adds the uncompressed-point marker before X||Y, the form publicKeyFromRaw requires.
            it[0] = 0x04
            compactPublicKey.copyInto(it, 1)
        }
    }
}
