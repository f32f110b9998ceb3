/*
 * Enumerates the link's security stages, from disconnected through hello sent to authenticated.
 */
package com.jalrovik.ble.helper.security

enum class SecurityState {
    DISCONNECTED,
    CONNECTED,
    HELLO_SENT,
    AUTHENTICATED,
}
