/*
 * Holds process-wide BLE state. It defines the UUID strings for the GATT services and
 * characteristics, keeps a tag-keyed UUID configuration map, and caches, per MAC address, the
 * device public key and the ECDSA key bean. A device public key comes from a register response
 * through saveAuthKey. It is stored both in memory and as a JSON file in the app's internal files
 * directory, and authKey later reads memory first and falls back to that file. setUUIDData must
 * run before getUUIDDataWrite, which throws otherwise.
 */
package com.jalrovik.ble.helper.data

import android.text.TextUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.jalrovik.ble.helper.bean.UUIDData
import com.jalrovik.ble.helper.bean.UUIDTAG
import com.jalrovik.ble.helper.util.encrypt.ECDSAKeyGeneration
import com.jalrovik.ble.helper.util.encrypt.secretkey.ECDSBean
import com.google.gson.reflect.TypeToken
import java.nio.ByteBuffer

object GlobalData {
    var sendId: Byte = 0
    /**
     * Keyed by MAC address; each value holds "publicKey" and "status". After a file read,
     * "publicKey" is the numeric list that Gson produces, not a ByteArray.
     */
    var authKey: MutableMap<String, Map<String, Any>?> = mutableMapOf()

    const val PROTOCOL_VERSION: Byte = 0x01

    // ── STIM Control Service (0xFFF0) ──
    const val STIM_CONTROL_SERVICE_UUID   = "0000fff0-0000-1000-8000-00805f9b34fb"
    const val STIM_MODE_SELECT_UUID       = "0000fff1-0000-1000-8000-00805f9b34fb"
    const val STIM_PARAM_WRITE_UUID       = "0000fff2-0000-1000-8000-00805f9b34fb"
    const val STIM_STATUS_NOTIFY_UUID     = "0000fff3-0000-1000-8000-00805f9b34fb"
    const val EMERGENCY_STOP_UUID         = "0000fff4-0000-1000-8000-00805f9b34fb"

    // ── 设备信息服务 (0x180A) / 电池服务 (0x180F) ──
    const val DEVICE_INFORMATION_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb"
    const val MODEL_NUMBER_UUID               = "00002a24-0000-1000-8000-00805f9b34fb"
    const val SERIAL_NUMBER_UUID              = "00002a25-0000-1000-8000-00805f9b34fb"
    const val FIRMWARE_REVISION_UUID          = "00002a26-0000-1000-8000-00805f9b34fb"
    const val HARDWARE_REVISION_UUID          = "00002a27-0000-1000-8000-00805f9b34fb"
    const val SOFTWARE_REVISION_UUID          = "00002a28-0000-1000-8000-00805f9b34fb"
    const val MANUFACTURER_NAME_UUID          = "00002a29-0000-1000-8000-00805f9b34fb"
    const val BATTERY_SERVICE_UUID            = "0000180f-0000-1000-8000-00805f9b34fb"
    const val BATTERY_LEVEL_UUID              = "00002a19-0000-1000-8000-00805f9b34fb"

    // ── OTA Service (0xFFE0) ──
    const val OTA_SERVICE_UUID        = "0000ffe0-0000-1000-8000-00805f9b34fb"
    const val OTA_CONTROL_POINT_UUID  = "0000ffe1-0000-1000-8000-00805f9b34fb"
    const val OTA_DATA_UUID           = "0000ffe2-0000-1000-8000-00805f9b34fb"
    const val OTA_VERSION_UUID        = "0000ffe3-0000-1000-8000-00805f9b34fb"

    // ── Log Service (0xFFD0) ──
    const val LOG_SERVICE_UUID         = "0000ffd0-0000-1000-8000-00805f9b34fb"
    const val IMPEDANCE_DATA_UUID      = "0000ffd1-0000-1000-8000-00805f9b34fb"
    const val STIM_LOG_UUID            = "0000ffd2-0000-1000-8000-00805f9b34fb"
    const val EVENT_LOG_UUID           = "0000ffd3-0000-1000-8000-00805f9b34fb"

    val uuidDataMap: MutableMap<UUIDTAG, UUIDData> by lazy { mutableMapOf() }

    fun setUUIDData(datas: List<UUIDData>) {
        uuidDataMap.clear()
        // Replaces the whole configuration; if two entries share a tag, the later one wins.
        datas.forEach { uuidDataMap[it.tag] = it }
    }

    /**
     * Only the WRITE_IPG entry is looked up, so a configuration without that tag also throws here.
     */
    fun getUUIDDataWrite(): UUIDData =
        uuidDataMap[UUIDTAG.WRITE_IPG]
            ?: throw IllegalStateException("请先调用GlobalData.setUUIDData()初始化UUID配置")

    /**
     * Loads from disk lazily. A missing key stays null in the map, so every call retries the file
     * read until a key is saved.
     */
    fun authKey(mac: String): ByteArray? {
        if (authKey[mac] == null) {
            authKey[mac] = readAuthKey(mac)
        }
        if (authKey[mac] == null) {
            return null
        }
        return toByteArray(authKey[mac]?.get("publicKey"))
    }

    /**
     * For example, "AA:BB:CC:DD:EE:FF" becomes "pub_AA_BB_CC_DD_EE_FF", which is used as a file
     * name under the internal files path.
     */
    fun publicKeyPath(mac: String): String? = "pub_${mac.replace(":", "_")}"
    fun privateKeyPath(mac: String): String? = run {
        LogUtils.d("priPath:${mac}")
        "pri_${mac.replace(":", "_")}"
    }

    private fun readAuthKey(mac: String): Map<String, Any>? {
        val path = PathUtils.getInternalAppFilesPath() + "/" + publicKeyPath(mac)
        val keyStr = FileIOUtils.readFile2String(path)
        // TextUtils.isEmpty also covers a null result from reading a missing file.
        if (TextUtils.isEmpty(keyStr)) {
            LogUtils.d("内容为空，不读取")
            return null
        }
        return GsonUtils.fromJson(keyStr, object : TypeToken<Map<String, Any>>() {}.type)
    }

    /**
     * 从注册响应中解析 status 和 publicKey 并保存到本地文件。
     * 响应布局: [0] status, [1..64] publicKey (64B)
     * status 为 0 或 3 时保存，返回是否写入成功
     */
    fun saveAuthKey(registerData: ByteBuffer, mac: String): Boolean {
        // 65 bytes are needed: 1 status byte plus a 64-byte public key. The reads below advance
        // the buffer's position.
        if (registerData.remaining() < 65) {
            LogUtils.e("注册响应长度错误:${registerData.remaining()}")
            return false
        }
        val status = registerData.get().toInt() and 0xFF
        // Only status 0 or 3 counts as success; any other value is logged through
        // registerStatusMsg and nothing is stored.
        if (status != 0 && status != 3) {
            LogUtils.e("注册响应失败:${registerStatusMsg(status)}")
            return false
        }
        val publicKeyByte = ByteArray(64)
        registerData.get(publicKeyByte)
        val keyMap = mapOf(
            "publicKey" to publicKeyByte,
            "status" to status
        )
        // The memory cache is set before the file write, so the key stays usable for this process
        // even if writing the file fails.
        authKey[mac] = keyMap
        val keyStr = GsonUtils.toJson(keyMap)
        if (TextUtils.isEmpty(keyStr)) {
            LogUtils.e("内容为空，不保存")
            return false
        }
        val file = PathUtils.getInternalAppFilesPath() + "/" + publicKeyPath(mac)
        return FileIOUtils.writeFileFromString(file, keyStr)
    }

    /**
     * Drops both the cached entry and the file, so the next authKey call returns null.
     */
    fun clearAuthKey(mac: String) {
        authKey.remove(mac)
        val path = PathUtils.getInternalAppFilesPath() + "/" + publicKeyPath(mac)
        FileUtils.delete(path)
    }

    /**
     * Status 3 has no text here because saveAuthKey accepts it as success.
     */
    private fun registerStatusMsg(status: Int): String = when (status) {
        0x01 -> "非配对模式"
        0x02 -> "存储已满"
        0x04 -> "无效公钥"
        0xFF -> "内部错误"
        else -> "未知状态:$status"
    }

    var ecdsBean: MutableMap<String, ECDSBean?> = mutableMapOf()

    /**
     * Generates and caches a key bean per MAC, using the private-key path. A null result is not
     * cached effectively, so generation is tried again on the next call.
     */
    fun getEcdsBean(mac: String): ECDSBean? {
        if (ecdsBean[mac] == null) {
            ecdsBean[mac] = ECDSAKeyGeneration.instance
                .generatePublicPrivateKey(privateKeyPath(mac))
        }
        return ecdsBean[mac]
    }

    // 公钥可能是原始字节数组，也可能是 Gson 反序列化得到的数字列表
    private fun toByteArray(data: Any?): ByteArray? {
        // Handles both forms of a stored key. Gson numbers are truncated to bytes, so 200.0
        // becomes -56, which restores the original signed byte.
        return when (data) {
            is ByteArray -> data
            is ArrayList<*> -> data.map { (it as Number).toByte() }.toByteArray()
            is List<*> -> data.map { (it as Number).toByte() }.toByteArray()
            else -> null
        }
    }
}
