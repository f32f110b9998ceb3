package com.jalrovik.ble.helper.security

/**
 * Parsed SECURITY_CHALLENGE payload fields.
 */
data class SecurityChallengePayload(
    val securityVersion: Byte,
    val protocolSlot: Int,
    val ensRandom: ByteArray,
    val ensEphemeralPublic: ByteArray,
    val ensIdentityPublic: ByteArray,
    val ensSignature: ByteArray,
)
