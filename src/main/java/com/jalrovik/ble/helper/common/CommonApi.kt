/*
 * Runs an app-layer security handshake over a bonded BLE link and, on success, installs session
 * keys for the device. establishV21Session drives the flow: it raises the ATT MTU, then sends
 * HELLO with a fresh random and ephemeral key. It checks the CHALLENGE for version, slot, a pinned
 * or user-confirmed ENS identity and the signature, then answers with a signed FINISH and derives
 * keys by ECDH. SecuritySession tracks per-MAC state across these steps and is cleared whenever a
 * step throws. sendHello and sendFinish build length-prefixed payloads with lv and go through
 * request, which turns NACKs and failures into exceptions that the handshake catches.
 */
package com.jalrovik.ble.helper.common

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.jalrovik.ble.helper.Ble
import com.jalrovik.ble.helper.bean.BleRequestResult
import com.jalrovik.ble.helper.bean.DeviceInfo
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.SecurityApiConfig
import com.jalrovik.ble.helper.data.SecuritySession
import com.jalrovik.ble.helper.security.AndroidSecurityStore
import com.jalrovik.ble.helper.security.EnsAppSecurityCrypto
import com.jalrovik.ble.helper.security.EnsSecurityOpcodes
import com.jalrovik.ble.helper.security.EnsSecurityPayloadCodec
import com.jalrovik.ble.helper.security.SecurityResult
import com.jalrovik.ble.helper.util.WriteHelper
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException

@SuppressLint("MissingPermission")
object CommonApi {
    /**
     * Expected back in the CHALLENGE, and written as the first field of both HELLO and the
     * challenge transcript.
     */
    private const val SECURITY_VERSION: Byte = 0x03

    /**
     * This is the only slot accepted from the ENS; a CHALLENGE naming any other slot fails the
     * handshake.
     */
    private const val PROTOCOL_SLOT = 1

    /**
     * setMtu must report success for this value before HELLO is sent.
     */
    private const val REQUIRED_ATT_MTU = 247

    /**
     * Holds the fields decoded from a CHALLENGE response; ensSignature must verify against the
     * SHA-256 of the challenge transcript.
     */
    private data class Challenge(
        val securityVersion: Byte,
        val protocolSlot: Int,
        val ensRandom: ByteArray,
        val ensEphemeralPublic: ByteArray,
        val ensIdentityPublic: ByteArray,
        val ensSignature: ByteArray,
    )

    /**
     * Returns Success with the slot, IdentityConfirmationRequired when an unknown identity is
     * refused, or Failure carrying the error message; cancellation is rethrown after the session
     * is cleared.
     */
    suspend fun establishV21Session(
        device: DeviceInfo,
        deviceId: String,
        /**
         * 仅在尚未保存该设备 ENS 身份时调用；未知 fingerprint 必须由用户确认。
         */
        confirmIdentity: suspend (ByteArray) -> Boolean,
        showMsg: (String) -> Unit
    ): SecurityResult {
        val bleDevice = device.bleDevice
        require(bleDevice?.device?.bondState == BluetoothDevice.BOND_BONDED) {
            "BLE not bonded".also { return@establishV21Session SecurityResult.Failure(it) }
        }

        val mac = device.mac
        /**
         * Registered before the try block, so the catch clears state for the same MAC.
         */
        SecuritySession.onConnected(mac)

        return try {
            require(
                WriteHelper.setMtu(
                    bleDevice ?: throw IllegalArgumentException("BLE device is unavailable"),
                    REQUIRED_ATT_MTU
                )
            ) { "ATT MTU 247 is required for Security Challenge" }

            val appIdentity = AndroidSecurityStore.identityKeyPair()

            val appIdentityPublic = EnsAppSecurityCrypto.publicKeyRaw(appIdentity.public)

            // A fresh 32-byte nonce is made for each handshake; it enters both the transcript and
            // key derivation.
            val appRandom = ByteArray(32).also {
                SecureRandom().nextBytes(it)
            }

            val appEphemeral = EnsAppSecurityCrypto.generateP256KeyPair()

            val appEphemeralPublic = EnsAppSecurityCrypto.publicKeyRaw(appEphemeral.public)
            showMsg("建立应用层安全会话")
            // Marked before HELLO goes out, so the session shows a handshake in flight while the
            // CHALLENGE is awaited.
            SecuritySession.markHelloSent(mac)

            val challenge = sendHello(
                device = device,
                appRandom = appRandom,
                appEphemeralPublic = appEphemeralPublic,
                appIdentityPublic = appIdentityPublic
            )

            require(challenge.securityVersion == SECURITY_VERSION) {
                "security version mismatch"
            }

            require(challenge.protocolSlot == PROTOCOL_SLOT) {
                "V3.0 requires protocol slot 1"
            }

            // The fingerprint is the SHA-256 of the raw identity key; it is compared with the
            // stored identity and later saved.
            val ensFingerprint = EnsAppSecurityCrypto.sha256(challenge.ensIdentityPublic)

            val storedIdentity = AndroidSecurityStore.loadEnsIdentity(deviceId)

            // A stored identity pins the device: both the fingerprint and the full key must match,
            // and the user is not prompted.
            if (storedIdentity != null) {
                require(storedIdentity.fingerprint.contentEquals(ensFingerprint)) {
                    "ENS identity changed"
                }
                require(storedIdentity.publicKey.contentEquals(challenge.ensIdentityPublic)) {
                    "ENS identity public key changed"
                }
            } else {
                // The callback gets a copy, so it cannot alter the bytes that are used later.
                val confirmed = confirmIdentity(ensFingerprint.copyOf())
                if (!confirmed) {
                    // Returns before signing, FINISH, key derivation or saving the identity, so
                    // nothing is persisted for a refused key.
                    return SecurityResult.IdentityConfirmationRequired(
                        fingerprint = ensFingerprint,
                        ensIdentityPublic = challenge.ensIdentityPublic
                    )
                }
            }

            // The transcript binds both randoms, both ephemeral keys, both identity keys, the
            // version and the slot, so the ENS signature covers the whole exchange.
            val transcript = EnsAppSecurityCrypto.challengeTranscript(
                securityVersion = SECURITY_VERSION,
                appRandom = appRandom,
                appEphemeralPublic = appEphemeralPublic,
                appIdentityPublic = appIdentityPublic,
                protocolSlot = challenge.protocolSlot.toByte(),
                ensRandom = challenge.ensRandom,
                ensEphemeralPublic = challenge.ensEphemeralPublic,
                ensIdentityPublic = challenge.ensIdentityPublic
            )

            val challengeHash = EnsAppSecurityCrypto.sha256(transcript)

            // The ENS signature is checked before the app signs anything, so an unverified device
            // never receives the app signature.
            require(
                EnsAppSecurityCrypto.verifyHash(
                    publicKeyRaw = challenge.ensIdentityPublic,
                    hash = challengeHash,
                    rawSignature = challenge.ensSignature
                )
            ) {
                "ENS signature verification failed"
            }

            // One extra 0x00 byte makes the finish hash differ from the challenge hash; the same
            // value is sent as the first field of FINISH.
            val finishTranscript = transcript + byteArrayOf(0x00)
            val finishHash = EnsAppSecurityCrypto.sha256(finishTranscript)
            val appSignature = EnsAppSecurityCrypto.signHash(
                privateKey = appIdentity.private,
                hash = finishHash
            )
            // Sent before any keys are derived; a NACK or timeout throws here, so no session is
            // installed.
            sendFinish(
                device = device,
                signature = appSignature
            )
            val sharedSecret = EnsAppSecurityCrypto.ecdh(
                privateKey = appEphemeral.private,
                peerPublicRaw = challenge.ensEphemeralPublic
            )
            // finishHash enters derivation, which ties the keys to the signed transcript.
            val keys = EnsAppSecurityCrypto.deriveAppSessionKeys(
                sharedSecret = sharedSecret,
                appRandom = appRandom,
                ensRandom = challenge.ensRandom,
                finishHash = finishHash
            )
            // The secret is zeroed once the keys exist, since nothing after this needs it.
            sharedSecret.fill(0)
            SecuritySession.authenticate(mac, keys)
            // Saved only after authenticate, so an identity is pinned only when the handshake
            // reaches this point.
            AndroidSecurityStore.saveEnsIdentity(
                deviceId = deviceId,
                publicKey = challenge.ensIdentityPublic,
                fingerprint = ensFingerprint
            )
            SecurityResult.Success(challenge.protocolSlot)
        } catch (error: Throwable) {
            // Runs for every throw, cancellation included; cancellation is then rethrown so
            // coroutine cancellation still propagates.
            SecuritySession.clearAuthenticatedSession(mac)
            if (error is CancellationException) throw error

            SecurityResult.Failure(
                reason = error.message ?: "security handshake failed",
                cause = error
            )
        }
    }
    @Deprecated("Use establishV21Session")
    suspend fun registerAndAuth(
        mac: String,
        config: SecurityApiConfig,
        showMsg: (String) -> Unit
    ): Boolean {
        // Uses the currently held BLE device rather than one looked up by mac.
        val deviceInfo = DeviceInfo(
            mac = mac,
            receiveId = config.deviceRole,
            bleDevice = Ble.currentBleDevice.bleDevice
        )
        // mac also serves as deviceId, so identities stored through this call are keyed by MAC; an
        // unstored identity yields IdentityConfirmationRequired and therefore false.
        val result = establishV21Session(
            deviceInfo,
            mac,
            // This call has no way to ask the user, so an identity not yet stored is not trusted.
            { false },
            showMsg
        )

        return result is SecurityResult.Success
    }
    private suspend fun sendHello(
        device: DeviceInfo,
        appRandom: ByteArray,
        appEphemeralPublic: ByteArray,
        appIdentityPublic: ByteArray
    ): Challenge {
        // Each field gets a one-byte length prefix: the version becomes 01 03, and the 32-byte
        // random becomes 0x20 followed by its bytes.
        val payload = ByteArrayOutputStream().apply {
            lv(this, byteArrayOf(SECURITY_VERSION))
            lv(this, appRandom)
            lv(this, appEphemeralPublic)
            lv(this, appIdentityPublic)
        }.toByteArray()

        val response = request(
            device = device,
            cmd = EnsSecurityOpcodes.HELLO,
            payload = payload,
            responses = listOf(EnsSecurityOpcodes.CHALLENGE)
        )
        val parsed = EnsSecurityPayloadCodec.parseChallenge(response)
        return Challenge(
            securityVersion = parsed.securityVersion,
            protocolSlot = parsed.protocolSlot,
            ensRandom = parsed.ensRandom,
            ensEphemeralPublic = parsed.ensEphemeralPublic,
            ensIdentityPublic = parsed.ensIdentityPublic,
            ensSignature = parsed.ensSignature
        )
    }

    private suspend fun sendFinish(
        device: DeviceInfo,
        signature: ByteArray
    ) {
        // The payload is 01 00, then the signature length byte, then the signature.
        val payload = ByteArrayOutputStream().apply {
            lv(this, byteArrayOf(0x00))
            lv(this, signature)
        }.toByteArray()

        // Only the ACK matters here; the response body is discarded.
        request(
            device = device,
            cmd = EnsSecurityOpcodes.FINISH,
            payload = payload,
            responses = listOf(EnsSecurityOpcodes.GENERIC_ACK),
            ackCmd = EnsSecurityOpcodes.GENERIC_ACK
        )
    }

    private suspend fun request(
        device: DeviceInfo,
        cmd: Int,
        payload: ByteArray,
        responses: List<Int>,
        ackCmd: Int? = null,
        helloAuth: Boolean = false,
    ): ByteArray {
        // With helloAuth false, as in both callers, the command is flagged as a security command
        // and is not encrypted.
        val data = ReqData(
            name = "ENS_APP_SECURITY_${cmd.toString(16)}",
            cmd = cmd,
            data = payload,
            desMac = device,
            needEncrypt = helloAuth,
            isSecurityCmd = !helloAuth,
            responseCmds = responses,
            ackCmd = ackCmd,
            nackCmd = EnsSecurityOpcodes.GENERIC_NACK
        )
        // Waits up to 10,000 ms for a result.
        return when (val result = Ble.requestCommonResult(
            data, 10_000L
        )) {
            is BleRequestResult.Success -> {
                // Copies the bytes from the buffer's current position to its limit; get advances
                // the position.
                ByteArray(result.data.remaining()).also(result.data::get)
            }
            is BleRequestResult.Nack -> {
                // The IllegalStateException thrown here is caught by establishV21Session and
                // reported as Failure with this message.
                error("security NACK 0x${result.error.errorCode.toString(16)}")
            }
            is BleRequestResult.Failure -> {
                error(result.error.toString())
            }
        }
    }

    // 单字节长度前缀 + 数据
    private fun lv(out: ByteArrayOutputStream, value: ByteArray) {
        // The length must fit the single prefix byte, so values over 255 bytes throw
        // IllegalArgumentException.
        require(value.size <= 0xFF)
        // write(Int) keeps only the low byte, which is why the size check above is needed.
        out.write(value.size)
        out.write(value)
    }
}
