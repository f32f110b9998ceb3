package com.jalrovik.ble

import com.jalrovik.ble.helper.Ble
import com.jalrovik.ble.helper.bean.BleRequestResult
import com.jalrovik.ble.helper.bean.DeviceInfo
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.UUIDData
import com.jalrovik.ble.helper.data.GlobalData
import com.jalrovik.ble.helper.data.SecuritySession
import com.jalrovik.ble.helper.security.SecurityResult
import com.jalrovik.host.BlePeer
import com.jalrovik.pumping
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BleSessionTest {
    private val mac = "00:11:22:33:44:55"
    private lateinit var peer: BlePeer

    @Before
    fun setUp() {
        Ble.init(RuntimeEnvironment.getApplication())
        peer = BlePeer(Ble.getBleInstance().bluetoothManager.adapter.getRemoteDevice(mac))
        GlobalData.setUUIDData(listOf(UUIDData(
            GlobalData.STIM_CONTROL_SERVICE_UUID,
            uuidWrite = GlobalData.STIM_PARAM_WRITE_UUID,
            uuidNotify = GlobalData.STIM_STATUS_NOTIFY_UUID
        )))
    }

    private fun connect() = pumping {
        val device = Ble.bleConnect(mac)
        assertTrue(Ble.setUUIDs(device).isEmpty())
        Ble.currentBleDevice = DeviceInfo(mac, BlePeer.DEVICE_ROLE, device)
    }

    @Test
    fun securedRequestRoundTrip() {
        connect()
        peer.acceptBond()
        val session = pumping { Ble.establishV21SecuritySession(confirmIdentity = { true }) }
        assertTrue(session.toString(), session is SecurityResult.Success)
        assertTrue(SecuritySession.isAuthenticated(mac))

        val payload = byteArrayOf(1, 7)
        val result = pumping {
            Ble.requestCommonResult(ReqData("config", 0x0011, payload, needEncrypt = true, stripStatus = true))
        }
        assertTrue(result.toString(), result is BleRequestResult.Success)
        val data = (result as BleRequestResult.Success).data
        assertArrayEquals(payload, ByteArray(data.remaining()).also { data.get(it) })
        assertEquals(0x0011, peer.received.last().first)
    }
}
