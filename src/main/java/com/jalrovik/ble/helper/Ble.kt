/*
 * Wraps a BleManager instance in one object that sets up the adapter, scans, connects, bonds,
 * lists GATT services, sends requests and asks for permissions. `init` must run first, because
 * `startSan` reads the `adapter` that only `init` assigns. A scan lives in a coroutine job that
 * stops after `maxTime` or on cancel, and its `finally` block unregisters the callback and calls
 * `complete()`. `requestCommonLock` and `requestCommonResult` share `mutex`, so only one of those
 * requests runs at a time. Request work is passed on to BleRequest, and bonding work to BondHelper
 * and BluetoothReceiver.
 */
package com.jalrovik.ble.helper

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import androidx.annotation.Keep
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.jalrovik.ble.fastble.BleManager
import com.jalrovik.ble.fastble.callback.BleGattCallback
import com.jalrovik.ble.fastble.callback.BleStatusCallback
import com.jalrovik.ble.fastble.data.BleDevice
import com.jalrovik.ble.fastble.exception.BleException
import com.jalrovik.ble.helper.api.BleRequest
import com.jalrovik.ble.helper.bean.BleRequestResult
import com.jalrovik.ble.helper.bean.DeviceInfo
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.SecurityApiConfig
import com.jalrovik.ble.helper.bean.UUIDTAG
import com.jalrovik.ble.helper.bean.toDiagnosticMessage
import com.jalrovik.ble.helper.common.CommonApi
import com.jalrovik.ble.helper.data.GlobalData
import com.jalrovik.ble.helper.listener.NJScanCallback
import com.jalrovik.ble.helper.security.SecurityResult
import com.jalrovik.ble.helper.util.BluetoothReceiver
import com.jalrovik.ble.helper.util.BondHelper
import com.jalrovik.ble.helper.util.WriteHelper
import com.jalrovik.ble.helper.util.hex4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@SuppressLint("MissingPermission")
@Keep
object Ble {

    /**
     * Shared only by `requestCommonLock` and `requestCommonResult`. A kotlinx `Mutex` is not
     * reentrant, so calling one of them from inside the other's locked block would suspend
     * forever.
     */
    val mutex by lazy { Mutex() }

    /**
     * Assigned only in `init`; reading it before then throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var adapter: BluetoothAdapter

    /**
     * Holds the callback of the running scan. A null value tells `stopScan` there is nothing to
     * unregister.
     */
    private var bleScanCallback: NJScanCallback? = null
    /**
     * Lets `startSan` refuse a second scan while one is active, and lets `stopScanNow` end the
     * current one.
     */
    private var scanJob: Job? = null

    /**
     * Must be assigned before `writeWithoutResponse`, `waitCommonResponse` or the default argument
     * of `establishV21SecuritySession` reads it. `writeWithoutResponse` also needs its `bleDevice`
     * to be non-null.
     */
    lateinit var currentBleDevice: DeviceInfo


    @Keep
    fun init(
        context: Application,
        buId: Byte = 0x02,
        sendId: Byte = 0x00,
        protocolVersion: Byte = 0x01,
        frameLengthIncludesHeader: Boolean = true,
        connectOverTime: Long = 60000,
        operateTimeout: Int = 10000,
        bleMtu: Int = 247
    ) {
        // Keeps `sendId` in GlobalData and the MTU in WriteHelper. The same MTU value is also
        // passed to BleManager as the split-write size.
        GlobalData.sendId = sendId
        WriteHelper.BLE_MTU = bleMtu

        BleManager.getInstance()
            .init(context)
            .enableLog(AppUtils.isAppDebug())
            .setConnectOverTime(connectOverTime)
            .setOperateTimeout(operateTimeout)
            .setSplitWriteNum(WriteHelper.BLE_MTU)

        // This read must come after `BleManager.init(context)` above, because it uses that
        // manager's bluetoothManager.
        adapter = BleManager.getInstance().bluetoothManager.adapter

        // Exported so the receiver can get the system's bond-state broadcast. Each call to `init`
        // registers the same receiver again.
        context.registerReceiver(
            BondHelper.bondStateChangeReceiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            Context.RECEIVER_EXPORTED
        )
    }

    fun getBleInstance(): BleManager {
        return BleManager.getInstance()
    }


    /**
     * Refuses to start if Bluetooth is off or location services are off, showing a toast in either
     * case. Otherwise it starts a low-latency legacy scan on the main thread and then suspends for
     * `maxTime`. The wait ends either when the time runs out (30 s with the default 30000) or when
     * `stopScanNow` cancels the job. Both paths reach `finally`, which stops the scan and calls
     * `complete()` on the callback. If `bluetoothLeScanner` is null, no scan starts, but the job
     * still waits out `maxTime` and then completes.
     */
    @SuppressLint("MissingPermission")
    fun startSan(
        bleScanCallback: NJScanCallback,
        maxTime: Long = 30000
    ) {

        // A call made while a scan runs returns here, so the new callback is never registered and
        // never gets `complete()`.
        if (scanJob?.isActive == true) return
        if (!adapter.isEnabled) {
            LogUtils.e("startSan 失败：蓝牙未开启")
            ToastUtils.showShort("请先开启蓝牙")
            return
        }
        if (!isLocationEnabled()) {
            LogUtils.e("startSan 失败：位置服务未开启")
            ToastUtils.showShort("请在系统设置中开启位置服务，否则无法扫描蓝牙设备")
            return
        }
        scanJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                // Stored before `startScan`; `stopScan` in `finally` stops this job's own callback
                // and clears the field only while it still holds that callback.
                this@Ble.bleScanCallback = bleScanCallback
                LogUtils.d("cedScanCallback--------------------${bleScanCallback}")

                val settings = ScanSettings.Builder()
                    .setLegacy(true)
                    .setReportDelay(0)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()

                withContext(Dispatchers.Main) {
                    adapter.bluetoothLeScanner?.startScan(null, settings, bleScanCallback)
                }
                delay(maxTime)
            } finally {
                LogUtils.d("startSan finally")
                stopScan(bleScanCallback)
                // Wrapped in `runCatching` so that an exception from the caller's callback cannot
                // escape the `finally` block.
                runCatching { bleScanCallback.complete() }
            }
        }
    }


    /**
     * Cancelling makes `delay` throw inside the scan job, so cleanup runs in `startSan`'s
     * `finally`. Does nothing if no scan has been started.
     */
    fun stopScanNow() {
        scanJob?.cancel()
    }

    @SuppressLint("MissingPermission")
    private fun stopScan(callback: NJScanCallback) {
        // The field is cleared before the scanner lookup, so even when Bluetooth is off the stale
        // callback is dropped. A scan started since then keeps its own callback in the field.
        if (bleScanCallback === callback) bleScanCallback = null
        val scanner = runCatching { adapter.bluetoothLeScanner }.getOrNull()
        if (scanner == null) {
            LogUtils.w("stopScan 跳过：系统蓝牙已关闭，bluetoothLeScanner 为空")
            return
        }
        // An error from `stopScan` is caught and logged rather than thrown.
        runCatching { scanner.stopScan(callback) }
            .onFailure { LogUtils.e("stopScan 失败：${it.message}") }
        LogUtils.d("stopScan--------------------")
    }


    /**
     * Suspends until the GATT callback reports a result. It resumes with the device on success and
     * throws on connect failure or on a disconnect that comes before completion. When `bleDevice`
     * is given it is used and `mac` is ignored.
     */
    suspend fun bleConnect(mac: String? = null, bleDevice: BleDevice? = null): BleDevice =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { }

            val callback = object : BleGattCallback() {

                override fun onStartConnect() {
                }

                override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                    cont.resumeWithException(Exception(exception.description))
                }

                override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                    // If the caller was cancelled just as the connection succeeded, the
                    // `onCancellation` lambda disconnects the device so it is not left connected.
                    // The outer `runCatching` swallows the error from a second resume.
                    runCatching { cont.resume(bleDevice) {
                            runCatching { disconnectBle(bleDevice) }
                        }
                    }
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    device: BleDevice,
                    gatt: BluetoothGatt,
                    status: Int
                ) {
                    // Only a disconnect before the coroutine completes becomes an error; later
                    // disconnects are ignored here.
                    runCatching { if (!cont.isCompleted) cont.resumeWithException(Exception("onDisConnected")) }
                }
            }

            if (bleDevice == null) {
                BleManager.getInstance().connect(mac, callback)
            } else {
                BleManager.getInstance().connect(bleDevice, callback)
            }
        }


    fun disconnectBle(device: BleDevice) {
        BleManager.getInstance().disconnect(device)
    }


    fun disconnectedAll() {
        BleManager.getInstance().disconnectAllDevice()
    }

    fun setBleStatus(callback: BleStatusCallback) {
        BleManager.getInstance().setBleStatusCallback(callback)
    }


    /***
     * 启动配对
     */
    suspend fun startBond(bluetoothDevice: BluetoothDevice): Boolean {
        // Logs the current bond state, then passes the target address to BluetoothReceiver before
        // BondHelper starts bonding. Returns whatever `BondHelper.startBond` reports.
        LogUtils.i("startBond device=${bluetoothDevice.address}, currentBondState=${bluetoothDevice.bondState}")
        BluetoothReceiver.setTargetDeviceMac(bluetoothDevice.address)
        return BondHelper.startBond(bluetoothDevice)
    }

    /***
     * 启动配对
     */
    suspend fun startBond(bleDevice: BleDevice): Boolean {
        // Unwraps the platform device from the library wrapper and uses the overload above.
        return startBond(bleDevice.device)
    }

    /***
     * 设置配对pin码
     */
    fun setPairPin(pin: String) {
        BluetoothReceiver.setCurrentPin(pin)
    }


    /**
     * 设置uuid
     **/
    suspend fun setUUIDs(bleDevice: BleDevice): List<UUIDTAG> {
        // An empty UUID map aborts with the exception below. Otherwise the services are logged,
        // the method waits 500 ms, and the UUID setup is handed to WriteHelper.
        if (GlobalData.uuidDataMap.isEmpty()) {
            throw Exception("连接蓝牙成功后，请调用GlobalData.setUUIDData()进行初始化!!!")
        } else {
            printServiceData(bleDevice)
            delay(500)
            return WriteHelper.setUUIDs(bleDevice).filterNotNull()
        }
    }

    /**
     * 获取服务和特征
     **/
    fun printServiceData(bleDevice: BleDevice) {
        // For each characteristic it logs its service, its property names and its descriptors with
        // their permissions in hex, writing "none" when there are no descriptors.
        val list = BleManager.getInstance().getBluetoothGattServices(bleDevice)
        LogUtils.i(
            """
            ---ble gatt services---
            device:${bleDevice.mac}
            serviceCount:${list?.size ?: 0}
            """.trimIndent()
        )

        list!!.forEach { service ->
            service.characteristics.forEach { characteristic ->
                val descriptorText = characteristic.descriptors.joinToString(",") { descriptor ->
                    "${descriptor.uuid}(permissions=0x${descriptor.permissions.toString(16)})"
                }
                LogUtils.d(
                    """
                    service:${characteristic.service.uuid}
                    characteristic:${characteristic.uuid}
                    properties:${propertyText(characteristic.properties)}
                    descriptors.size:${characteristic.descriptors.size}
                    descriptors:${descriptorText.ifBlank { "none" }}
                    """.trimIndent()
                )
            }
        }
    }

    /**
     * Example: properties 26 is 2+8+16, which gives "READ|WRITE|NOTIFY(26)", and 0 gives
     * "NONE(0)". Bits not checked here show up only in the number in brackets.
     */
    private fun propertyText(properties: Int): String {
        val names = mutableListOf<String>()
        if ((properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0) names.add("READ")
        if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) names.add("WRITE")
        if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) names.add("WRITE_NO_RESPONSE")
        if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) names.add("NOTIFY")
        if ((properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) names.add("INDICATE")
        if ((properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) names.add("SIGNED_WRITE")
        return names.ifEmpty { listOf("NONE") }.joinToString("|") + "($properties)"
    }


    /**
     * 请求通用方法
     *
     * @param reqData 请求数据
     * @param maxTime 总超时时间(毫秒) 默认10秒
     * @param delayTime 延时时间(毫秒) 默认200毫秒
     *
     * suspend：协程挂起方法，必须在协程上下文中调用：runBlocking、launch、async...
     */
    @Deprecated(
        message = "Use requestCommonResult instead",
        replaceWith = ReplaceWith("requestCommonResult(reqData, maxTime, delayTime)")
    )
    /**
     * Returns the payload on success. On a NACK or a failure it passes a message to `errorMsg` and
     * returns null. The NACK message shows the original command and the error code through `hex4`.
     */
    suspend fun requestCommonLock(
        reqData: ReqData,
        maxTime: Long = 10000,
        delayTime: Long = 200,
        errorMsg: (String) -> Unit = { LogUtils.e(it) }
    ): ByteBuffer? = mutex.withLock {
        when (val result = BleRequest.requestCommonResult(reqData, maxTime, delayTime)) {
            is BleRequestResult.Success -> result.data
            is BleRequestResult.Nack -> {
                errorMsg("NACK command=0x${result.error.originalCommand.hex4()}, error=0x${result.error.errorCode.hex4()}")
                null
            }

            is BleRequestResult.Failure -> {
                errorMsg(result.error.toDiagnosticMessage())
                null
            }
        }
    }

    /**
     * Runs under `mutex`, so concurrent callers queue up and their requests do not overlap. The
     * result type keeps success, NACK and failure apart for the caller.
     */
    suspend fun requestCommonResult(
        reqData: ReqData,
        maxTime: Long = 10000,
        delayTime: Long = 200
    ): BleRequestResult<ByteBuffer> = mutex.withLock {
        BleRequest.requestCommonResult(reqData, maxTime, delayTime)
    }

    /**
     * 请求通用方法
     *
     * @param reqData 请求数据
     * @param maxTime 总超时时间(毫秒) 默认10秒
     * @param delayTime 延时时间(毫秒) 默认200毫秒
     *
     * suspend：协程挂起方法，必须在协程上下文中调用：runBlocking、launch、async...
     */
    @Deprecated(
        message = "Use requestCommonResult instead",
        replaceWith = ReplaceWith("requestCommonResult(reqData, maxTime, delayTime)")
    )
    /**
     * Does not take `mutex`, so it can interleave with calls to `requestCommonLock` or
     * `requestCommonResult`.
     */
    suspend fun requestCommon(
        reqData: ReqData,
        maxTime: Long = 10000,
        delayTime: Long = 200,
        errorMsg: (String) -> Unit = { LogUtils.e(it) }
    ): ByteBuffer? = BleRequest.requestCommon(reqData, maxTime, delayTime, errorMsg)

    /**
     * 写入数据
     *
     * @param uuidService 服务id
     * @param uuidWrite 特征id
     * @param data 字节码数据
     */
    suspend fun writeWithoutResponse(
        uuidService: String,
        uuidWrite: String,
        data: ByteArray
    ): Boolean = BleRequest.writeWithoutResponse(currentBleDevice.bleDevice!!, uuidService, uuidWrite, data)

    /**
     * 发送通用数据
     *
     * @param reqData 请求数据
     * @param uuidService 服务id
     * @param uuidWrite 特征id
     */
    suspend fun sendCommonWithoutResponse(
        reqData: ReqData,
        uuidService: String,
        uuidWrite: String
    ): Boolean = BleRequest.sendCommonWithoutResponse(reqData, uuidService, uuidWrite)

    /**
     * 等待通用响应数据
     *
     * @param cmd 期望命令
     * @param maxTime 超时时间(毫秒) 默认3秒
     * @param errorMsg 错误回调
     */
    suspend fun waitCommonResponse(
        cmd: Int,
        maxTime: Long = 3000,
        errorMsg: (String) -> Unit = { LogUtils.e(it) }
    ): ByteBuffer? = BleRequest.waitCommonResponse(cmd, currentBleDevice.mac, maxTime, errorMsg)

    /** 向 server 注册本机并获取鉴权码。 */
    suspend fun registerAndAuth(
        mac: DeviceInfo,
        config: SecurityApiConfig,
        showMsg: (String) -> Unit
    ): Boolean = CommonApi.registerAndAuth(mac.mac, config, showMsg)

    /** 协商并建立 v2.1 协议安全会话。 */
    suspend fun establishV21SecuritySession(
        device: DeviceInfo = currentBleDevice,
        deviceId: String = device.mac,
        confirmIdentity: suspend (server16ByteAddressFrame: ByteArray) -> Boolean,
        showMsg: (String) -> Unit = { LogUtils.i(it) }
    ): SecurityResult = CommonApi.establishV21Session(device, deviceId, confirmIdentity, showMsg)

    /**
     * Returns false if there is no location service. On API 28 and above it uses the system-wide
     * switch; below that, either the GPS or the network provider being on is enough.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = Utils.getApp().getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    fun released() {
        BleManager.getInstance().released()
    }



    /**
     * Every listed permission must be granted for the result to be true: the scan and connect
     * permissions from Android 12 on, the legacy Bluetooth ones before it, and location on both.
     * If all are already granted it resumes at once without prompting; otherwise the result is
     * true from `onGranted` and false from `onDenied`.
     */
    suspend fun blePermission(): Boolean = suspendCancellableCoroutine { cont ->

        val permissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        ) else arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
        val isGranted = PermissionUtils.isGranted(*permissions)
        if (isGranted) {
            cont.resume(isGranted)
        } else {
            PermissionUtils.permission(*permissions)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        cont.resume(true)
                    }

                    override fun onDenied() {
                        cont.resume(false)
                    }
                }).request()
        }
    }
}
