/*
 * Command codes for the handshake messages and generic acknowledgement replies.
 */
package com.jalrovik.ble.helper.security

internal object EnsSecurityOpcodes {
    const val HELLO = 0x86
    const val CHALLENGE = 0x87
    const val FINISH = 0x88

    const val GENERIC_ACK = 0xF0
    const val GENERIC_NACK = 0xF1
}
