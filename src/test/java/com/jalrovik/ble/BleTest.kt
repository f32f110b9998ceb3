/*
 * Drives the Ble facade end to end against BlePeer, a simulated device on Robolectric's Bluetooth
 * shadows. The tests cover scanning, connecting, bonding by PIN, request and answer traffic,
 * splitting over a small MTU and the secured-session handshake. start() resets the facade and
 * security state before each test, and connect() must run before any request. Suspending calls go
 * through pumping, so the main looper keeps delivering the callbacks they wait on.
 */
package com.jalrovik.ble

import com.jalrovik.ble.fastble.callback.BleStatusCallback
import com.jalrovik.ble.fastble.data.BleDevice
import com.jalrovik.ble.helper.Ble
import com.jalrovik.ble.helper.bean.BleRequestResult
import com.jalrovik.ble.helper.bean.BleTransportError
import com.jalrovik.ble.helper.bean.DeviceInfo
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.ScanBtData
import com.jalrovik.ble.helper.bean.SecurityApiConfig
import com.jalrovik.ble.helper.bean.UUIDData
import com.jalrovik.ble.helper.data.GlobalData
import com.jalrovik.ble.helper.data.SecuritySession
import com.jalrovik.ble.helper.listener.NJScanCallback
import com.jalrovik.ble.helper.security.SecurityResult
import com.jalrovik.host.BlePeer
import com.jalrovik.pumping
import com.jalrovik.waitUntil
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.location.LocationManager

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val mac = "00:11:22:33:44:55"
    private lateinit var peer: BlePeer

    /** A fresh app process: no connection and no security state left from an earlier test. */
    private fun start(mtu: Int = 247) {
        // released and clearAll come first so no connection or session from an earlier test leaks
        // in. init then sets the MTU that outgoing frames are split by.
        Ble.released()
        SecuritySession.clearAll()
        Ble.init(RuntimeEnvironment.getApplication(), bleMtu = mtu)
        peer = BlePeer(Ble.getBleInstance().bluetoothManager.adapter.getRemoteDevice(mac))
        // Configures one service with its write and notify characteristics. setUUIDs looks these
        // up, and clearing the map makes it throw, as setUUIDsNeedsTheirConfiguration shows.
        GlobalData.setUUIDData(listOf(UUIDData(
            GlobalData.STIM_CONTROL_SERVICE_UUID,
            uuidWrite = GlobalData.STIM_PARAM_WRITE_UUID,
            uuidNotify = GlobalData.STIM_STATUS_NOTIFY_UUID
        )))
    }

    @Before
    fun setUp() = start()

    private fun connect(): BleDevice = pumping {
        val device = Ble.bleConnect(mac)
        // An empty result from setUUIDs is taken as every configured characteristic being found.
        // currentBleDevice is then set because later tests pass it to registerAndAuth.
        assertTrue(Ble.setUUIDs(device).isEmpty())
        Ble.currentBleDevice = DeviceInfo(mac, BlePeer.DEVICE_ROLE, device)
        device
    }

    private fun secure(): SecurityResult {
        // The peer and Ble get the same PIN so bonding succeeds. confirmIdentity always accepts,
        // leaving the peer's signature and the remembered identity to decide the result.
        peer.pair(BOND_PIN.also { Ble.setPairPin(it) })
        return pumping { Ble.establishV21SecuritySession(confirmIdentity = { true }) }
    }

    /**
     * Reads the remaining bytes and moves the position to the end, so a second call on the same
     * buffer gives an empty array.
     */
    private fun ByteBuffer.bytes() = ByteArray(remaining()).also { get(it) }

    @Test
    fun scanFindsAdvertisingPeer() {
        val context = RuntimeEnvironment.getApplication()
        // Turns on the adapter and location and grants the Android 12 permissions, so
        // blePermission can return true and the scan may start.
        shadowOf(Ble.getBleInstance().bluetoothManager.adapter).setEnabled(true)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(context).grantPermissions(*BLE_PERMISSIONS)
        assertTrue(pumping { withTimeout(5000) { Ble.blePermission() } })
        val found = mutableListOf<ScanBtData>()
        var completed = false
        Ble.startSan(object : NJScanCallback() {
            override fun onNJScanResult(result: ScanBtData) { found += result }
            override fun scanFailed(errorCode: Int) {}
            override fun complete() { completed = true }
        })
        val scanner = shadowOf(Ble.getBleInstance().bluetoothManager.adapter.bluetoothLeScanner)
        // The peer advertises only once, so the test waits until the scanner has registered its
        // callback; an earlier advertisement would go unseen.
        waitUntil { scanner.scanCallbacks.isNotEmpty() }
        peer.advertise("ENS-Stim", "SN00000000000042")
        // Stopping the scan leads to complete(), and waiting for it ensures found holds every
        // result before the checks.
        Ble.stopScanNow()
        waitUntil { completed }
        assertEquals(mac, found.single().address)
        assertEquals("ENS-Stim", found.single().name)
        assertEquals("SN00000000000042", found.single().sn)
    }

    @Test
    fun connectReportsStatusUntilDisconnected() {
        val states = mutableListOf<Boolean>()
        Ble.setBleStatus(object : BleStatusCallback() {
            override fun onStatusChanged(bleDevice: BleDevice, connected: Boolean) { states += connected }
        })
        val device = connect()
        assertEquals(GlobalData.STIM_CONTROL_SERVICE_UUID,
            Ble.getBleInstance().getBluetoothGattServices(device).single().uuid.toString())
        Ble.disconnectBle(device)
        waitUntil { states.size >= 2 }
        // There must be exactly one connected report and one disconnected report, in that order.
        assertEquals(listOf(true, false), states)
    }

    @Test
    fun bondUsesThePinSetForPairing() {
        val device = Ble.getBleInstance().bluetoothManager.adapter.getRemoteDevice(mac)
        Ble.setPairPin("111111")
        // Before startBond runs, the test expects the peer's pairing attempt to fail.
        assertFalse(peer.pair("222222"))
        var bonding = CoroutineScope(Dispatchers.IO).async { Ble.startBond(device) }
        // The sleep gives startBond time to begin before the peer answers. The peer's PIN differs
        // from 111111, so the bond must fail.
        Thread.sleep(400)
        assertFalse(peer.pair("222222"))
        assertFalse(pumping { withTimeout(5000) { bonding.await() } })
        bonding = CoroutineScope(Dispatchers.IO).async { Ble.startBond(device) }
        Thread.sleep(400)
        // The PIN changes after startBond has begun and bonding still succeeds, so the PIN is read
        // when the peer pairs, not when startBond is called.
        Ble.setPairPin("222222")
        assertTrue(peer.pair("222222"))
        assertTrue(pumping { withTimeout(5000) { bonding.await() } })
    }

    @Test(expected = Exception::class)
    fun setUUIDsNeedsTheirConfiguration() {
        val device = pumping { Ble.bleConnect(mac) }
        GlobalData.uuidDataMap.clear()
        pumping { Ble.setUUIDs(device) }
    }

    @Test
    fun requestsGetAnswersNacksAndTimeouts() {
        connect()
        val payload = byteArrayOf(3, 1, 2, 3)
        // With stripStatus the answer's data must equal the payload. The result's text serves as
        // the assertion message, so a failure shows what came back.
        val answer = pumping { Ble.requestCommonResult(ReqData("config", 0x0011, payload, stripStatus = true)) }
        assertArrayEquals(answer.toString(), payload, ((answer as BleRequestResult.Success).data).bytes())
        assertArrayEquals(payload, pumping { Ble.requestCommonLock(ReqData("lock", 0x0012, payload, stripStatus = true)) }!!.bytes())
        // The deprecated requestCommon is checked only for having sent 0x0014, the last command
        // the peer received.
        @Suppress("DEPRECATION")
        assertEquals(0x0014, pumping { Ble.requestCommon(ReqData("common", 0x0014, payload)) }!!.let { peer.received.last().first })
        // This request waits only for command 0x99. No such answer comes within 500 ms, so the
        // result must be a Timeout failure.
        val silent = pumping { Ble.requestCommonResult(ReqData("silent", 0x0015, payload, responseCmds = listOf(0x99)), maxTime = 500) }
        assertEquals(BleRequestResult.Failure(BleTransportError.Timeout), silent)

        assertTrue(secure() is SecurityResult.Success)
        // This command is sent unencrypted after the session is secured. It must come back as a
        // Nack read from the 0xF1 reply, carrying error code 0x0108 and the original command.
        val plain = pumping { Ble.requestCommonResult(ReqData("plain", 0x0020, payload, nackCmd = 0xF1)) }
        assertEquals(0x0108, (plain as BleRequestResult.Nack).error.errorCode)
        assertEquals(0x0020, plain.error.originalCommand)
    }

    @Test
    fun sendWithoutWaitingThenWaitForTheAnswer() {
        connect()
        val frame = pumping {
            assertTrue(Ble.sendCommonWithoutResponse(ReqData("send", 0x0030, byteArrayOf(1, 9)),
                GlobalData.STIM_CONTROL_SERVICE_UUID, GlobalData.STIM_PARAM_WRITE_UUID))
            Ble.waitCommonResponse(0x0030)
        }
        assertArrayEquals(byteArrayOf(1, 0, 1, 9), frame!!.bytes())
        val raw = mutableListOf<ByteArray>()
        ReqData("raw", 0x0032, byteArrayOf(1, 1)).apply { onBuildFrames = { raw += it } }.let {
            com.jalrovik.ble.helper.api.ApiBuilder().apply { desMac(mac); cmd(it.cmd); data(it.data, it.onBuildFrames) }
        }
        assertTrue(pumping { Ble.writeWithoutResponse(GlobalData.STIM_CONTROL_SERVICE_UUID, GlobalData.STIM_PARAM_WRITE_UUID, raw.single()) })
        waitUntil { peer.received.size >= 2 }
        assertEquals(0x0032, peer.received.last().first)
    }

    @Test
    fun framesLongerThanTheMtuAreSplitAndReassembled() {
        start(mtu = 20)
        connect()
        val payload = ByteArray(120) { it.toByte() }
        // With an MTU of 20, the 121 bytes (a length byte, then 120 data bytes) need several
        // writes. The answer must still come back whole.
        val answer = pumping { Ble.requestCommonResult(ReqData("long", 0x0051, byteArrayOf(120) + payload, stripStatus = true)) }
        assertTrue(answer.toString(), answer is BleRequestResult.Success)
        assertArrayEquals(byteArrayOf(120) + payload, (answer as BleRequestResult.Success).data.bytes())
    }

    @Test
    fun securedSessionEncryptsBothWays() {
        connect()
        val config = SecurityApiConfig(0x01, 0x02, 0x03, 0x04, 0x05, BlePeer.DEVICE_ROLE)
        peer.pair(BOND_PIN.also { Ble.setPairPin(it) })
        // registerAndAuth must report false before a secure session exists; after secure(), the
        // same call must report true.
        @Suppress("DEPRECATION")
        assertFalse(pumping { Ble.registerAndAuth(Ble.currentBleDevice, config) {} })
        assertTrue(secure() is SecurityResult.Success)
        assertTrue(SecuritySession.isAuthenticated(mac))
        val payload = byteArrayOf(1, 7)
        val result = pumping { Ble.requestCommonResult(ReqData("config", 0x0011, payload, needEncrypt = true, stripStatus = true)) }
        assertArrayEquals(payload, (result as BleRequestResult.Success).data.bytes())
        // The encrypted request's answer decrypts to the payload. The peer's record of what it
        // received also holds the plain payload.
        assertArrayEquals(payload, peer.received.last().second)
        @Suppress("DEPRECATION")
        assertTrue(pumping { Ble.registerAndAuth(Ble.currentBleDevice, config) {} })
    }

    @Test
    fun handshakeRejectsAForgedOrChangedDevice() {
        connect()
        // A corrupted signature must fail the handshake with this reason and leave the address
        // unauthenticated. The next attempt, with a good signature, succeeds.
        peer.corruptSignature = true
        assertEquals("ENS signature verification failed", (secure() as SecurityResult.Failure).reason)
        assertFalse(SecuritySession.isAuthenticated(mac))
        peer.corruptSignature = false
        assertTrue(secure() is SecurityResult.Success)

        Ble.disconnectedAll()
        // start() makes a new BlePeer for the same address and clears the session. Yet the test
        // expects the identity from the earlier handshake to be kept, so the new device is refused
        // and no transmit key is set.
        start()
        connect()
        assertEquals("ENS identity changed", (secure() as SecurityResult.Failure).reason)
        assertNull(SecuritySession.txKey(mac))
    }

    private companion object {
        const val BOND_PIN = "123456"
        /** What Android 12 and later ask for; the legacy Bluetooth permissions are not granted. */
        val BLE_PERMISSIONS = arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
