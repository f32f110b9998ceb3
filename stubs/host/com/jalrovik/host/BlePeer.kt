/*
 * Host stand-in for the BLE stimulator device, attached to a Robolectric BluetoothDevice. It
 * advertises the protocol's data service UUID with its name and serial to running scans, offers
 * the stimulation control service (a write and a notify characteristic), accepts GATT
 * connections at an ATT MTU of 247, reassembles the frames the app writes, and answers each over
 * notifications, computed from the request:
 * - Security Hello (0x86): ends any running session and answers with a Security Challenge (0x87)
 *   signed with the device's identity key;
 * - Security Finish (0x88): checks the app's signature, ACKs (0xF0) and starts the encrypted
 *   session, or NACKs (0xF1) with 0x0201 (authentication failed);
 * - any other command: the same command with a 0 status field and the request payload. While a
 *   session runs, a plaintext business frame gets a NACK with 0x0108 (encryption mode violation).
 * A frame with a wrong CRC gets a NACK with 0x0101. Replies go out encrypted while a session runs.
 */
package com.jalrovik.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import com.jalrovik.ble.helper.data.GlobalData
import com.jalrovik.ble.helper.security.EnsAppSecurityCrypto
import com.jalrovik.ble.helper.security.SessionKeys
import com.jalrovik.ble.helper.util.BleBroadcastParser
import com.jalrovik.ble.helper.util.Crc16Util
import com.jalrovik.ble.helper.util.LvReader
import com.jalrovik.ble.helper.util.to2ByteArray
import com.jalrovik.ble.helper.util.to2Int
import com.jalrovik.ble.helper.util.to4ByteArray
import com.jalrovik.ble.helper.util.encrypt.Aes256Gcm
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class BlePeer(val device: BluetoothDevice) : ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    val identity: KeyPair = EnsAppSecurityCrypto.generateP256KeyPair()

    /** A forged device: its Challenge signature is not over the transcript. */
    @Volatile
    var corruptSignature = false

    /** Every command the peer decoded, with its plaintext payload, in order. */
    val received: MutableList<Pair<Int, ByteArray>> = java.util.Collections.synchronizedList(mutableListOf())

    private val write = BluetoothGattCharacteristic(
        UUID.fromString(GlobalData.STIM_PARAM_WRITE_UUID),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val notify = BluetoothGattCharacteristic(
        UUID.fromString(GlobalData.STIM_STATUS_NOTIFY_UUID),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    ).apply { addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val service = BluetoothGattService(
        UUID.fromString(GlobalData.STIM_CONTROL_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY
    ).apply {
        addCharacteristic(write)
        addCharacteristic(notify)
    }

    /** The radio: connection events and replies come from this thread, as they would from the air. */
    private val radio = Executors.newSingleThreadExecutor()
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback
    private val incoming = ByteArrayOutputStream()
    private var txSeq = 0

    private class Hello(val transcript: ByteArray, val appRandom: ByteArray, val appEphemeral: ByteArray,
                        val appIdentity: ByteArray, val ensRandom: ByteArray, val ensEphemeral: KeyPair)
    private var hello: Hello? = null

    /** The app's session keys: the peer decrypts with the app's TX side and encrypts with its RX side. */
    private var keys: SessionKeys? = null
    private var rxCounter = 0uL
    private var txCounter = 0uL

    init {
        shadowOf(device).setGattConnectionInterceptor(this)
        // createBond starts pairing, as with a device in range; pair() then settles the bond state.
        shadowOf(device).setCreatedBond(true)
    }

    /** Sends one advertisement, with its scan response, to every scan that is running. */
    fun advertise(name: String, serial: String) {
        val uuid = UUID.fromString(BleBroadcastParser.DATA_SERVICE_UUID)
        val high = ByteBuffer.allocate(8).putLong(uuid.mostSignificantBits).array()
        // The first three UUID groups go least significant byte first, the last two as written.
        val uuidBytes = high.copyOfRange(0, 4).reversedArray() + high.copyOfRange(4, 6).reversedArray() +
                high.copyOfRange(6, 8).reversedArray() + ByteBuffer.allocate(8).putLong(uuid.leastSignificantBits).array()
        val advert = ad(0x01, byteArrayOf(0x06)) + ad(0x07, uuidBytes) + ad(0x09, name.toByteArray()) +
                ad(0xFF, COMPANY_ID.to2ByteArray() + serial.toByteArray())
        val result = ScanResult(device, ScanRecord.parseFromBytes(advert), -50, System.nanoTime())
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /**
     * Plays the system's pairing with this device, whose PIN is pin: it asks the app for the PIN
     * with the ordered PAIRING_REQUEST broadcast, bonds only if the PIN the app set matches, and
     * announces the new bond state, none when the PINs differ. Runs on the main thread, where
     * broadcasts are delivered.
     */
    fun pair(pin: String): Boolean {
        val context = RuntimeEnvironment.getApplication()
        context.sendOrderedBroadcast(Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null)
        shadowOf(Looper.getMainLooper()).idle()
        val bonded = shadowOf(device).pin?.contentEquals(pin.toByteArray()) == true
        shadowOf(device).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE))
        shadowOf(Looper.getMainLooper()).idle()
        return bonded
    }

    override fun onNewGattConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        this.gatt = gatt
        app = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) radio.execute { endSession() }
                app.onConnectionStateChange(g, status, newState)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            /** Robolectric reports 0; the peer's side of the exchange is an ATT MTU of 247. */
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, PEER_MTU, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val packet = c.value.copyOf()
                radio.execute { receive(packet) }
                app.onCharacteristicWrite(g, c, status)
            }
        })
        radio.execute {
            Thread.sleep(50)
            shadow.notifyConnection(device.address)
        }
    }

    private fun endSession() {
        keys = null
        hello = null
        incoming.reset()
    }

    private fun receive(packet: ByteArray) {
        incoming.write(packet)
        while (true) {
            val buffer = incoming.toByteArray()
            if (buffer.isNotEmpty() && buffer[0] != HEADER) return incoming.reset()
            if (buffer.size < 11) return
            val length = buffer.u16(9)
            if (buffer.size < length) return
            incoming.reset()
            incoming.write(buffer, length, buffer.size - length)
            handle(buffer.copyOf(length))
        }
    }

    private fun handle(frame: ByteArray) {
        val cmd = frame.u16(7)
        val crc = Crc16Util.calcCrc16Ccitt(frame.copyOfRange(1, frame.size - 2))
        if (crc != frame.u16(frame.size - 2)) return nack(cmd, 0x0101)
        var payload = frame.copyOfRange(11, frame.size - 2)
        val session = keys
        if (frame[2].toInt() and 1 == 1) {
            payload = session?.let {
                Aes256Gcm.decrypt(it.txKey, Aes256Gcm.nonce(it.txIvPrefix, rxCounter), payload, frame.copyOfRange(1, 11))
            } ?: return nack(cmd, 0x0108)
            rxCounter++
        } else if (session != null && cmd !in PLAINTEXT_COMMANDS) {
            return nack(cmd, 0x0108)
        }
        received += cmd to payload
        when (cmd) {
            0x86 -> challenge(payload)
            0x88 -> finish(payload)
            else -> send(cmd, lv(byteArrayOf(0)) + payload)
        }
    }

    private fun challenge(payload: ByteArray) {
        keys = null
        val fields = LvReader(payload)
        val ensRandom = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val ensEphemeral = EnsAppSecurityCrypto.generateP256KeyPair()
        val ensEphemeralPublic = EnsAppSecurityCrypto.publicKeyRaw(ensEphemeral.public)
        val identityPublic = EnsAppSecurityCrypto.publicKeyRaw(identity.public)
        val transcript = EnsAppSecurityCrypto.challengeTranscript(
            SECURITY_VERSION, fields.bytes(1), fields.bytes(2), fields.bytes(3), PROTOCOL_SLOT, ensRandom, ensEphemeralPublic, identityPublic
        )
        hello = Hello(transcript, fields.bytes(1), fields.bytes(2), fields.bytes(3), ensRandom, ensEphemeral)
        val signature = EnsAppSecurityCrypto.signHash(identity.private, EnsAppSecurityCrypto.sha256(transcript))
        if (corruptSignature) signature[10] = (signature[10] + 1).toByte()
        send(0x87, lv(byteArrayOf(SECURITY_VERSION, PROTOCOL_SLOT)) + lv(ensRandom) +
                lv(ensEphemeralPublic.copyOfRange(1, 65)) + lv(identityPublic.copyOfRange(1, 65)) + lv(signature))
    }

    private fun finish(payload: ByteArray) {
        val hello = hello ?: return nack(0x88, 0x0201)
        val finishHash = EnsAppSecurityCrypto.sha256(hello.transcript + byteArrayOf(0))
        if (!EnsAppSecurityCrypto.verifyHash(hello.appIdentity, finishHash, LvReader(payload).bytes(1))) return nack(0x88, 0x0201)
        send(0xF0, lv(0x88.to2ByteArray()) + lv(byteArrayOf(0)))
        val shared = EnsAppSecurityCrypto.ecdh(hello.ensEphemeral.private, hello.appEphemeral)
        keys = EnsAppSecurityCrypto.deriveAppSessionKeys(shared, hello.appRandom, hello.ensRandom, finishHash)
        rxCounter = 0u
        txCounter = 0u
    }

    private fun nack(cmd: Int, code: Int) =
        send(0xF1, lv(cmd.to2ByteArray()) + lv(code.to2ByteArray()) + lv(ByteArray(0)) + lv((System.currentTimeMillis() / 1000).to4ByteArray()))

    private fun send(cmd: Int, payload: ByteArray) {
        val session = keys
        val length = 13 + payload.size + if (session != null) 16 else 0
        val header = byteArrayOf(GlobalData.PROTOCOL_VERSION, if (session != null) 1 else 0) +
                txSeq.to2ByteArray() + byteArrayOf(DEVICE_ROLE, GlobalData.sendId) + cmd.to2ByteArray() + length.to2ByteArray()
        txSeq = (txSeq + 1) and 0xFFFF
        val body = session?.let {
            Aes256Gcm.encrypt(it.rxKey, Aes256Gcm.nonce(it.rxIvPrefix, txCounter++), payload, header)!!
        } ?: payload
        val frame = byteArrayOf(HEADER) + header + body + Crc16Util.calcCrc16Ccitt(header + body).to2ByteArray()
        notify.value = frame
        @Suppress("DEPRECATION")
        app.onCharacteristicChanged(gatt, notify)
    }

    private fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data
    private fun lv(value: ByteArray) = byteArrayOf(value.size.toByte()) + value
    private fun ByteArray.u16(offset: Int) = copyOfRange(offset, offset + 2).to2Int()

    companion object {
        const val PEER_MTU = 247
        private const val COMPANY_ID = 0xFFFF
        const val DEVICE_ROLE: Byte = 0x05
        private const val HEADER = 0xAA.toByte()
        private const val SECURITY_VERSION: Byte = 0x03
        private const val PROTOCOL_SLOT: Byte = 0x01
        private val PLAINTEXT_COMMANDS = setOf(0x01, 0x86, 0x88)
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
