/*
 * The library's start: what an app does with it, run under Robolectric with the BLE peer and a
 * local HTTP server standing in for the device and the backend. It prints each step's result.
 */
package com.jalrovik.example

import com.jalrovik.ble.helper.Ble
import com.jalrovik.ble.helper.bean.BleRequestResult
import com.jalrovik.ble.helper.bean.DeviceInfo
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.ScanBtData
import com.jalrovik.ble.helper.bean.UUIDData
import com.jalrovik.ble.helper.data.GlobalData
import com.jalrovik.ble.helper.listener.NJScanCallback
import com.jalrovik.ble.helper.util.ProtocolPayloadTranslator
import com.jalrovik.common.base.BaseApplication
import com.jalrovik.common.network.retrofit.ResponseData
import com.jalrovik.common.network.retrofit.XRetrofit
import com.jalrovik.host.BlePeer
import com.jalrovik.pumping
import com.jalrovik.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.http.GET

/**
 * Runs under Robolectric, so the Bluetooth adapter and scanner below are shadowed and can be
 * driven from the test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Retrofit interface whose absolute path resolves against the local server's base URL set at
     * 75.
     */
    interface VersionApi {
        @GET("/api/v1/system/version-config")
        suspend fun version(): ResponseData<Map<String, Any>>
    }

    @Test
    fun run() {
        val app = BaseApplication.app
        println("application started: ${app.javaClass.superclass.simpleName}")

        Ble.init(app)
        // Turns the shadow adapter on so the scan and the connection run against an enabled
        // adapter.
        shadowOf(Ble.getBleInstance().bluetoothManager.adapter).setEnabled(true)
        // BlePeer stands for the remote device at this address; its advertisement at 54 is what
        // the scan callback reports.
        val peer = BlePeer(Ble.getBleInstance().bluetoothManager.adapter.getRemoteDevice("00:11:22:33:44:55"))
        var found: ScanBtData? = null
        // Keeps only the latest result in found; scan failure and completion are ignored.
        Ble.startSan(object : NJScanCallback() {
            override fun onNJScanResult(result: ScanBtData) { found = result }
            override fun scanFailed(errorCode: Int) {}
            override fun complete() {}
        })
        val scanner = shadowOf(Ble.getBleInstance().bluetoothManager.adapter.bluetoothLeScanner)
        // Advertising only after the scanner has a registered callback, so the advertisement
        // reaches the scan.
        waitUntil { scanner.scanCallbacks.isNotEmpty() }
        peer.advertise("ENS-Stim", "SN00000000000042")
        Ble.stopScanNow()
        println("scan found: ${found?.name} ${found?.sn} at ${found?.address}")

        // The stimulator service with its write and notify characteristics is registered before
        // connecting.
        GlobalData.setUUIDData(listOf(UUIDData(GlobalData.STIM_CONTROL_SERVICE_UUID,
            uuidWrite = GlobalData.STIM_PARAM_WRITE_UUID, uuidNotify = GlobalData.STIM_STATUS_NOTIFY_UUID)))
        val result = pumping {
            // found!! throws if the scan reported nothing.
            val device = Ble.bleConnect(found!!.address)
            Ble.setUUIDs(device)
            Ble.currentBleDevice = DeviceInfo(device.mac, BlePeer.DEVICE_ROLE, device)
            println("connected: ${device.mac}")
            Ble.requestCommonResult(ReqData("battery", 0x0012, byteArrayOf(2, 0xD4.toByte(), 0x0E), stripStatus = true))
        }
        // Copies the remaining bytes of a Success buffer into an array; any other result leaves
        // answer null, and 68 prints the raw result instead.
        val answer = (result as? BleRequestResult.Success)?.data?.let { ByteArray(it.remaining()).also(it::get) }
        println("request 0x0012 answered: ${answer?.let { ProtocolPayloadTranslator.translate(0x0012, it) } ?: result}")

        // One JSON reply is queued before start, for the single request made at 77.
        val server = MockWebServer().apply {
            enqueue(MockResponse().setHeader("Content-Type", "application/json")
                .setBody("""{"code":"200","data":{"latestVersion":2,"latestVersionName":"1.2"}}"""))
            start()
        }
        XRetrofit.instance.init("example", app, server.url("/").toString())
        val api = XRetrofit.instance.retrofit.create(VersionApi::class.java)
        val version = pumping { XRetrofit.instance.commonRequest({ api.version() }) { println("error: $it") } }
        // takeRequest returns the request the server recorded, showing the path the client
        // actually called.
        println("version config from ${server.takeRequest().requestUrl?.encodedPath}: $version")
        server.shutdown()
    }
}
