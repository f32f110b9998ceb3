/*
 * Keeps per-device security state in one map keyed by MAC string: handshake stage, 16-bit sequence
 * numbers in each direction, session keys and 64-bit message counters. A connection starts with
 * onConnected, moves to HELLO_SENT via markHelloSent and to AUTHENTICATED via authenticate. After
 * that, shouldEncrypt, the key, IV and counter getters and the commit methods drive each encrypted
 * frame. Incoming sequence numbers are checked with checkRxSeq and only then advanced with
 * commitRxSeq. Clearing zero-fills key arrays before dropping them.
 */
package com.jalrovik.ble.helper.data

import com.jalrovik.ble.helper.security.EnsSecurityOpcodes
import com.jalrovik.ble.helper.security.SecurityState
import com.jalrovik.ble.helper.security.SessionKeys

object SecuritySession {
    /**
     * A null expectedRxSeq means no frame has been committed yet, so the first incoming sequence
     * number is accepted whatever it is.
     */
    private data class RuntimeSession(
        var state: SecurityState = SecurityState.DISCONNECTED,
        var nextTxSeq: Int = 0,
        var expectedRxSeq: Int? = null,
        var keys: SessionKeys? = null,
        var txCounter: ULong = 0uL,
        var rxCounter: ULong = 0uL
    )

    private val sessions = mutableMapOf<String, RuntimeSession>()

    // Outgoing opcodes that are never encrypted
    private val PLAINTEXT_REQUESTS = setOf(1, EnsSecurityOpcodes.HELLO, EnsSecurityOpcodes.FINISH)

    // Incoming opcodes still accepted in plaintext once authenticated
    private val PLAINTEXT_INCOMING = setOf(1, EnsSecurityOpcodes.CHALLENGE)

    @Synchronized
    fun onConnected(mac: String) {
        clear(mac)
        sessions[mac] = RuntimeSession(state = SecurityState.CONNECTED)
    }

    @Synchronized
    fun state(mac: String): SecurityState = sessions[mac]?.state ?: SecurityState.DISCONNECTED

    @Synchronized
    fun nextSeq(mac: String): Int {
        // A missing session is created as CONNECTED rather than failing, so sequencing works even
        // without onConnected.
        val session = sessions.getOrPut(mac) { RuntimeSession(state = SecurityState.CONNECTED) }
        val seq = session.nextTxSeq
        // Wraps at 16 bits, so 65535 is followed by 0.
        session.nextTxSeq = (seq + 1) and 0xFFFF
        return seq
    }

    @Synchronized
    fun rollbackTxSeq(mac: String, usedSeq: Int) {
        val session = sessions[mac] ?: return
        // Undoes only if no other number was drawn since: usedSeq 7 with next 8 returns to 7, but
        // with next 9 nothing changes.
        if (session.nextTxSeq == ((usedSeq + 1) and 0xFFFF)) {
            session.nextTxSeq = usedSeq
        }
    }

    @Synchronized
    fun checkRxSeq(mac: String, seq: Int, encrypted: Boolean): Boolean {
        val session = sessions.getOrPut(mac) { RuntimeSession(state = SecurityState.CONNECTED) }
        val expected = session.expectedRxSeq
        if (expected != null && expected != seq) {
            // A mismatch on an encrypted frame wipes keys and counters but leaves the state field
            // as it was.
            if (encrypted) clearSessionKeys(session)
            return false
        }
        return true
    }

    @Synchronized
    fun commitRxSeq(mac: String, seq: Int) {
        val session = sessions.getOrPut(mac) { RuntimeSession(state = SecurityState.CONNECTED) }
        session.expectedRxSeq = (seq + 1) and 0xFFFF
    }

    @Synchronized
    fun markHelloSent(mac: String) {
        val session = sessions.getOrPut(mac) { RuntimeSession(state = SecurityState.CONNECTED) }
        clearSessionKeys(session)
        session.state = SecurityState.HELLO_SENT
    }

    @Synchronized
    fun authenticate(mac: String, keys: SessionKeys) {
        val session = sessions.getOrPut(mac) { RuntimeSession(state = SecurityState.CONNECTED) }
        session.keys = keys
        // Counters restart at zero for each new key set.
        session.txCounter = 0u
        session.rxCounter = 0u
        session.state = SecurityState.AUTHENTICATED
    }

    @Synchronized
    fun isAuthenticated(mac: String): Boolean = state(mac) == SecurityState.AUTHENTICATED

    @Synchronized
    fun txKey(mac: String): ByteArray? = sessions[mac]?.keys?.txKey

    @Synchronized
    fun rxKey(mac: String): ByteArray? = sessions[mac]?.keys?.rxKey

    @Synchronized
    fun txIvPrefix(mac: String): ByteArray? = sessions[mac]?.keys?.txIvPrefix

    @Synchronized
    fun rxIvPrefix(mac: String): ByteArray? = sessions[mac]?.keys?.rxIvPrefix

    @Synchronized
    fun txCounter(mac: String): ULong = sessions[mac]?.txCounter ?: 0u

    @Synchronized
    fun rxCounter(mac: String): ULong = sessions[mac]?.rxCounter ?: 0u

    @Synchronized
    fun commitTxCounter(mac: String) {
        val session = sessions[mac] ?: error("security session missing")
        // Throws instead of wrapping, so a counter value is never reused under the same keys.
        if (session.txCounter == ULong.MAX_VALUE) error("TX counter overflow")
        session.txCounter++
    }

    @Synchronized
    fun commitRxCounter(mac: String) {
        val session = sessions[mac] ?: error("security session missing")
        if (session.rxCounter == ULong.MAX_VALUE) error("RX counter overflow")
        session.rxCounter++
    }

    fun shouldEncrypt(
        mac: String,
        opcode: Int,
        needEncrypt: Boolean,
        isSecurityCmd: Boolean
    ): Boolean {
        // Security commands bypass encryption whatever the other arguments say.
        if (isSecurityCmd) return false
        return needEncrypt && opcode !in PLAINTEXT_REQUESTS && isAuthenticated(mac)
    }

    fun plaintextAllowedAfterAuthentication(opcode: Int): Boolean = opcode in PLAINTEXT_INCOMING

    @Synchronized
    fun clearAuthenticatedSession(mac: String) {
        sessions[mac]?.let {
            clearSessionKeys(it)
            // Sequence numbers are kept, and only keys, counters and the state change.
            it.state = SecurityState.CONNECTED
        }
    }

    @Synchronized
    fun clear(mac: String) {
        sessions.remove(mac)?.let { clearSessionKeys(it) }
    }

    @Synchronized
    fun clearAll() {
        sessions.values.forEach { clearSessionKeys(it) }
        sessions.clear()
    }

    private fun clearSessionKeys(session: RuntimeSession) {
        // fill(0) zeroes the arrays in place, so callers still holding arrays from txKey or rxKey
        // see zeros too.
        session.keys?.let {
            it.txKey.fill(0)
            it.rxKey.fill(0)
            it.txIvPrefix.fill(0)
            it.rxIvPrefix.fill(0)
        }
        session.keys = null
        session.txCounter = 0u
        session.rxCounter = 0u
    }
}
