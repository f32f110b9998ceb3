/*
 * Holds per-direction session keys and IV prefixes, checking their lengths when built.
 */
package com.jalrovik.ble.helper.security

/**
 * Session keys: 32-byte tx/rx keys and 4-byte tx/rx IV prefixes.
 */
data class SessionKeys(
    val txKey: ByteArray,
    val rxKey: ByteArray,
    val txIvPrefix: ByteArray,
    val rxIvPrefix: ByteArray,
) {
    /**
     * A wrong length, such as a 16-byte key, makes require throw IllegalArgumentException.
     */
    init {
        require(txKey.size == 32 && rxKey.size == 32)
        require(txIvPrefix.size == 4 && rxIvPrefix.size == 4)
    }
}
