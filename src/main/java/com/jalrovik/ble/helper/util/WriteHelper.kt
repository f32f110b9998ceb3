/*
 * Configures a connected BLE device through BleManager and routes its incoming characteristic data
 * into two shared buffered channels. setUUIDs runs the setup in order: it negotiates the MTU, then
 * for every entry of GlobalData.uuidDataMap checks the device's services for indicate and notify
 * support and subscribes, and finally requests balanced connection priority. setMtu, indicate and
 * notify each turn a BleManager callback into a suspending Boolean, so the entries are configured
 * one after another. Each received packet is logged and passed to BleRequest.observeIncomingFrame.
 * It then goes to a per-tag lambda that sends packets starting with 0xAA to channelCommon and, for
 * some notify tags, every packet to channelNotify.
 */
package com.jalrovik.ble.helper.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.fastble.BleManager
import com.jalrovik.ble.fastble.callback.BleIndicateCallback
import com.jalrovik.ble.fastble.callback.BleMtuChangedCallback
import com.jalrovik.ble.fastble.callback.BleNotifyCallback
import com.jalrovik.ble.fastble.data.BleDevice
import com.jalrovik.ble.fastble.exception.BleException
import com.jalrovik.ble.helper.api.BleRequest
import com.jalrovik.ble.helper.bean.UUIDTAG
import com.jalrovik.ble.helper.data.GlobalData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Singleton, so the channels and BLE_MTU are shared by every device configured through it.
 */
object WriteHelper {

    /**
     * ble mtu
     */
    var BLE_MTU = 247

    /**
     * 公用channel，接收 0xAA 开头的数据包
     *
     */
    val channelCommon by lazy {
        // Buffer of 10 packets; all producers use trySend, so when 10 packets are waiting unread,
        // further packets are dropped instead of suspending the BLE callback.
        Channel<ByteArray>(10)
    }

    /**
     * notify 单独channel
     */
    val channelNotify by lazy {
        // Same capacity and drop-when-full behavior as channelCommon; only the notify lambdas for
        // WRITE_IPG, BATTERY, IMPEDANCE and EVENT_LOG send here, and they send every packet
        // regardless of its first byte.
        Channel<ByteArray>(10)
    }

    /**
     * supportsProperty returns false for a characteristic UUID equal to this string without
     * looking it up, so that subscription is never attempted and its tag is not reported as
     * failed.
     */
    private const val ZERO_UUID = "00000000-0000-0000-0000-000000000000"

    /**
     * 设置 mtu
     *
     * @param bleDevice
     * @param requestedMtu
     */
    suspend fun setMtu(bleDevice: BleDevice, requestedMtu: Int) = suspendCancellableCoroutine { continuation ->
        LogUtils.i(
            """
            ---ble set mtu start---
            device:${bleDevice.mac}
            mtu:$requestedMtu
            """.trimIndent()
        )
        // The callback decides the suspended result: failure gives false, and a changed MTU gives
        // true only when it reaches the requested value, e.g. requesting 247 and getting 185
        // yields false.
        BleManager.getInstance()
            .setMtu(bleDevice, requestedMtu, object : BleMtuChangedCallback() {
                override fun onSetMtuFailure(exception: BleException?) {
                    LogUtils.e(
                        """
                    ---ble set mtu failure---
                    device:${bleDevice.mac}
                    mtu:$requestedMtu
                    exception:$exception
                    """.trimIndent()
                    )
                    continuation.resume(false)
                }

                override fun onMtuChanged(negotiatedMtu: Int) {
                    LogUtils.i(
                        """
                    ---ble set mtu success---
                    device:${bleDevice.mac}
                    mtu:$negotiatedMtu
                    """.trimIndent()
                    )
                    continuation.resume(negotiatedMtu >= requestedMtu)
                }
            })
    }

    /**
     * //设置notify indicate
     *
     * @param bleDevice
     */
    suspend fun setUUIDs(bleDevice: BleDevice): List<UUIDTAG?> {
        // This result is only logged; setup continues even when the MTU request fails.
        val success = setMtu(bleDevice, BLE_MTU)
        // Collects the map keys whose indicate or notify subscription failed; a tag whose two
        // subscriptions both fail is added twice.
        val failedTags = arrayListOf<UUIDTAG?>()
        LogUtils.i(
            """
            ---setUUIDs config start---
            device:${bleDevice.mac}
            mtuSuccess:$success
            uuidConfigCount:${GlobalData.uuidDataMap.size}
            """.trimIndent()
        )
        LogUtils.i("---setUUIDs 开始---")
        // Entries are handled one at a time because indicate and notify suspend until BleManager
        // reports the outcome; a characteristic that lacks the property is skipped and does not
        // count as a failure.
        for ((tag, uuidData) in GlobalData.uuidDataMap) {
            LogUtils.i(
                """
                ---setUUIDs config item---
                tag:$tag
                uuidService:${uuidData.uuidService}
                uuidRead:${uuidData.uuidRead}
                uuidWrite:${uuidData.uuidWrite}
                uuidIndicate:${uuidData.uuidIndicate}
                uuidNotify:${uuidData.uuidNotify}
                """.trimIndent()
            )
            //特征值是否支持通知
            if (supportsProperty(
                    bleDevice,
                    uuidData.uuidService,
                    uuidData.uuidIndicate,
                    BluetoothGattCharacteristic.PROPERTY_INDICATE
                )
            ) {
                // The routing lambda is chosen by uuidData.tag, while a failure is recorded under
                // the map key tag.
                val success = indicate(
                    bleDevice,
                    uuidData.uuidService,
                    uuidData.uuidIndicate,
                    getOnCharacteristicChanged(uuidData.tag)
                )
                if (!success) {
                    LogUtils.e(
                        """
                        ---setUUIDs indicate 失败---
                        tag:$tag
                        uuidService:${uuidData.uuidService}
                        uuidRead:${uuidData.uuidRead}
                        uuidWrite:${uuidData.uuidWrite}
                        uuidIndicate:${uuidData.uuidIndicate}
                        uuidNotify:${uuidData.uuidNotify}
                        """.trimIndent()
                    )
                    failedTags.add(tag)
                } else {
                    LogUtils.d(
                        """
                        ---setUUIDs indicate 成功---
                        tag:$tag
                        uuidService:${uuidData.uuidService}
                        uuidRead:${uuidData.uuidRead}
                        uuidWrite:${uuidData.uuidWrite}
                        uuidIndicate:${uuidData.uuidIndicate}
                        uuidNotify:${uuidData.uuidNotify}
                        """.trimIndent()
                    )
                }
            }

            if (supportsProperty(
                    bleDevice,
                    uuidData.uuidService,
                    uuidData.uuidNotify,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY
                )
            ) {
                // Notify gets its routing from getOnCharacteristicNotifyChanged, which, unlike the
                // indicate routing, can also fill channelNotify.
                val success = notify(
                    bleDevice,
                    uuidData.uuidService,
                    uuidData.uuidNotify,
                    getOnCharacteristicNotifyChanged(uuidData.tag)
                )
                if (!success) {
                    LogUtils.e(
                        """
                ---setUUIDs notify 失败---
                tag:$tag
                uuidService:${uuidData.uuidService}
                uuidNotify:${uuidData.uuidNotify}
                    """.trimIndent()
                    )
                    failedTags.add(tag)
                } else {
                    LogUtils.d(
                        """
                ---setUUIDs notify 成功---
                tag:$tag
                uuidService:${uuidData.uuidService}
                uuidNotify:${uuidData.uuidNotify}
                    """.trimIndent()
                    )
                }
            }
        }
        //设置请求连接优先级
        BleManager.getInstance().requestConnectionPriority(
            bleDevice,
            BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        )
        // Connection priority is requested only after every entry has been handled; the list is
        // empty when nothing failed or nothing was attempted.
        return failedTags
    }

    /**
     * Searches the services BleManager returns for the device; a null list, a missing service or a
     * missing characteristic each yields false plus a log line instead of an exception.
     */
    private fun supportsProperty(
        bleDevice: BleDevice,
        uuidService: String,
        uuidCharacteristic: String,
        property: Int
    ): Boolean {
        val propertyName = propertyName(property)
        if (uuidCharacteristic == ZERO_UUID) {
            LogUtils.w(
                """
                ---ble property check skip zero uuid---
                device:${bleDevice.mac}
                service:$uuidService
                uuid:$uuidCharacteristic
                required:$propertyName($property)
                """.trimIndent()
            )
            return false
        }

        val services = BleManager.getInstance().getBluetoothGattServices(bleDevice)
        // UUID.toString produces lowercase text, so the comparison ignores case so that configured
        // UUIDs match in either case.
        val service = services?.firstOrNull { it.uuid.toString().equals(uuidService, true) }
        if (service == null) {
            LogUtils.e(
                """
                ---ble property check service missing---
                device:${bleDevice.mac}
                service:$uuidService
                uuid:$uuidCharacteristic
                required:$propertyName($property)
                serviceCount:${services?.size ?: 0}
                """.trimIndent()
            )
            return false
        }

        val characteristic = service.characteristics.orEmpty()
            .firstOrNull { it.uuid.toString().equals(uuidCharacteristic, true) }
        if (characteristic == null) {
            // Lists each characteristic of the service with its decoded properties, e.g.
            // "uuid:READ|NOTIFY(18)", or "none" when the service has none, so the log shows what
            // was there instead.
            val available = service.characteristics.orEmpty().joinToString(",") {
                "${it.uuid}:${propertyText(it.properties)}"
            }.ifBlank { "none" }
            LogUtils.e(
                """
                ---ble property check characteristic missing---
                device:${bleDevice.mac}
                service:$uuidService
                uuid:$uuidCharacteristic
                required:$propertyName($property)
                available:$available
                """.trimIndent()
            )
            return false
        }

        // Parsed as (properties and property) > 0, so any shared bit counts; with properties 0x12
        // and PROPERTY_NOTIFY 0x10 the result is 0x10 and supports is true.
        val supports = characteristic.properties and property > 0
        LogUtils.i(
            """
            ---ble property check---
            device:${bleDevice.mac}
            service:$uuidService
            uuid:$uuidCharacteristic
            required:$propertyName($property)
            actual:${propertyText(characteristic.properties)}
            supports:$supports
            """.trimIndent()
        )
        return supports
    }

    /**
     * Names a single property flag for the log; a combined mask such as 0x30 matches no branch and
     * gives "UNKNOWN".
     */
    private fun propertyName(property: Int): String {
        return when (property) {
            BluetoothGattCharacteristic.PROPERTY_READ -> "READ"
            BluetoothGattCharacteristic.PROPERTY_WRITE -> "WRITE"
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE -> "WRITE_NO_RESPONSE"
            BluetoothGattCharacteristic.PROPERTY_NOTIFY -> "NOTIFY"
            BluetoothGattCharacteristic.PROPERTY_INDICATE -> "INDICATE"
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE -> "SIGNED_WRITE"
            else -> "UNKNOWN"
        }
    }

    /**
     * Checks the six flags in a fixed order and appends the raw value, e.g. 0x0A gives
     * "READ|WRITE(10)" and 0 gives "NONE(0)"; bits outside these flags add no name but still show
     * in the number.
     */
    private fun propertyText(properties: Int): String {
        val names = arrayListOf<String>()
        if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) names.add("READ")
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) names.add("WRITE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) names.add("WRITE_NO_RESPONSE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) names.add("NOTIFY")
        if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) names.add("INDICATE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE != 0) names.add("SIGNED_WRITE")
        return "${if (names.isEmpty()) "NONE" else names.joinToString("|")}($properties)"
    }

    /**
     * indicate 数据回调，0xAA 开头的数据包发往 channelCommon
     *
     * @param uuidtag
     */
    fun getOnCharacteristicChanged(uuidtag: UUIDTAG): (String, String, ByteArray) -> Unit {
        // Indicate routing is the same for every tag: only a non-empty packet whose first byte is
        // 0xAA goes to channelCommon, e.g. [0xAA, 0x01] is sent while [0x55] or an empty array is
        // dropped. The service and characteristic arguments are ignored.
        return when (uuidtag) {

            UUIDTAG.WRITE_IPG -> { uuidService, uuidNotify, data ->
                if (data.isNotEmpty() && data[0] == 0xAA.toByte()) {
                    channelCommon.trySend(data)
                }

            }

            UUIDTAG.OTA, UUIDTAG.OTA_DATA -> { uuidService, uuidNotify, data ->
                if (data.isNotEmpty() && data[0] == 0xAA.toByte()) {
                    channelCommon.trySend(data)
                }

            }

            UUIDTAG.BATTERY,UUIDTAG.IMPEDANCE,UUIDTAG.EVENT_LOG -> { uuidService, uuidNotify, data ->
                if (data.isNotEmpty() && data[0] == 0xAA.toByte()) {
                    channelCommon.trySend(data)
                }

            }
        }
    }


    /**
     * notify 数据回调，走 channelNotify 和 channelCommon
     *
     * @param uuidtag
     */
    fun getOnCharacteristicNotifyChanged(uuidtag: UUIDTAG): (String, String, ByteArray) -> Unit {
        // Routing differs by tag: WRITE_IPG sends every packet to channelNotify before the 0xAA
        // check; BATTERY, IMPEDANCE and EVENT_LOG run the 0xAA check first, then also send every
        // packet to channelNotify; OTA and OTA_DATA only forward 0xAA packets to channelCommon. A
        // 0xAA packet from WRITE_IPG therefore lands in both channels.
        return when (uuidtag) {
            UUIDTAG.WRITE_IPG -> { uuidService, uuidNotify, data ->
                channelNotify.trySend(data)
                if (data.isNotEmpty() && data[0] == 0xAA.toByte()) {
                    channelCommon.trySend(data)
                }

            }

            UUIDTAG.OTA, UUIDTAG.OTA_DATA -> { uuidService, uuidNotify, data ->
                if (data.isNotEmpty() && data[0] == 0xAA.toByte()) {
                    channelCommon.trySend(data)
                }
            }

            UUIDTAG.BATTERY, UUIDTAG.IMPEDANCE, UUIDTAG.EVENT_LOG -> { uuidService, uuidNotify, data ->
                if (data.isNotEmpty() && data[0] == 0xAA.toByte()) {
                    channelCommon.trySend(data)
                }
                channelNotify.trySend(data)
            }
        }
    }

    /**
     * indicate
     *
     * @param bleDevice
     * @param uuidService
     * @param uuidIndicate
     * @param onCharacteristicChanged
     */
    suspend fun indicate(
        bleDevice: BleDevice,
        uuidService: String,
        uuidIndicate: String,
        onCharacteristicChanged: (String, String, ByteArray) -> Unit
    ) = suspendCancellableCoroutine { continuation ->
         BleManager.getInstance().indicate(
            bleDevice,
            uuidService,
            uuidIndicate,
            object : BleIndicateCallback() {
                // onIndicateFailure and onIndicateSuccess end the suspension with false or true,
                // which lets setUUIDs move on to its next step.
                override fun onIndicateFailure(exception: BleException?) {
                    continuation.resume(false)
                }

                override fun onIndicateSuccess() {
                    continuation.resume(true)
                }

                // Keeps running for each packet after indicate has returned; BleRequest receives
                // the frame before the routing lambda, so it also sees the packets that the lambda
                // drops.
                override fun onCharacteristicChanged(data: ByteArray) {
                    LogUtils.d("收到原始数据包", data.printHex())
                    BleRequest.observeIncomingFrame(data, bleDevice.mac)
                    onCharacteristicChanged.invoke(uuidService, uuidIndicate, data)

                }
            })
    }


    /**
     * notify
     *
     * @param bleDevice
     * @param uuidService
     * @param uuidNotify
     * @param onCharacteristicChanged
     */
    suspend fun notify(
        bleDevice: BleDevice,
        uuidService: String,
        uuidNotify: String,
        onCharacteristicChanged: (String, String, ByteArray) -> Unit
    ) = suspendCancellableCoroutine { continuation ->
         BleManager.getInstance().notify(
            bleDevice,
            uuidService,
            uuidNotify,
            object : BleNotifyCallback() {
                // As with indicate, success or failure ends the suspension with true or false.
                override fun onNotifySuccess() {
                    continuation.resume(true)
                }

                override fun onNotifyFailure(exception: BleException?) {
                    continuation.resume(false)

                }

                // BleRequest sees each packet before the routing lambda, which receives
                // uuidService and uuidNotify along with the data.
                override fun onCharacteristicChanged(data: ByteArray) {
                    LogUtils.d("收到原始数据包", data.printHex())
                    BleRequest.observeIncomingFrame(data, bleDevice.mac)
                    onCharacteristicChanged.invoke(uuidService, uuidNotify, data)
                }

            })
    }
}
