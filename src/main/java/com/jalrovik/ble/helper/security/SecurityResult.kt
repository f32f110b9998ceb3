package com.jalrovik.ble.helper.security

/**
 * Result of security negotiation.
 */
sealed class SecurityResult {
    /**
     * Authentication succeeded.
     */
    data class Success(
        val protocolSlot: Int,
    ) : SecurityResult()

    /**
     * ENS identity requires user confirmation.
     */
    data class IdentityConfirmationRequired(
        val fingerprint: ByteArray,
        val ensIdentityPublic: ByteArray,
    ) : SecurityResult()

    /**
     * Authentication failed.
     */
    data class Failure(
        val reason: String,
        val cause: Throwable? = null,
    ) : SecurityResult()
}
