/*
 * Sends framed BLE commands to the connected device and checks and decodes the frames that come
 * back. A request is turned from ReqData into ready-made frames by ApiBuilder. request or
 * requestResult then write those frames one by one under requestMutex, and each write runs through
 * baseRequest under writeMutex. Once every write succeeds, the call waits up to maxTime for an
 * incoming frame whose sequence and command match the request, then turns generic ACK/NACK
 * payloads into either data or an error message. parseNewFrame checks the header, length, CRC,
 * flags and receive sequence against SecuritySession and decrypts AES-256-GCM payloads. Transmit
 * counters are committed only after a successful write, and decoded frames are cached so the same
 * packet never advances receive state twice.
 */
package com.jalrovik.ble.helper.api

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.fastble.BleManager
import com.jalrovik.ble.fastble.callback.BleWriteCallback
import com.jalrovik.ble.fastble.data.BleDevice
import com.jalrovik.ble.fastble.exception.BleException
import com.jalrovik.ble.helper.Ble
import com.jalrovik.ble.helper.bean.BleNackError
import com.jalrovik.ble.helper.bean.BleRequestResult
import com.jalrovik.ble.helper.bean.BleTransportError
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.ResData
import com.jalrovik.ble.helper.bean.ResError
import com.jalrovik.ble.helper.bean.protocolDescription
import com.jalrovik.ble.helper.data.SecuritySession
import com.jalrovik.ble.helper.util.Crc16Util
import com.jalrovik.ble.helper.util.LvReader
import com.jalrovik.ble.helper.util.TableLogger
import com.jalrovik.ble.helper.util.encrypt.Aes256Gcm
import com.jalrovik.ble.helper.util.printHex
import com.jalrovik.ble.helper.util.to2Int
import com.jalrovik.ble.helper.util.toHex
import com.jalrovik.ble.helper.util.toUInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CancellableContinuation

/**
 * 蓝牙请求入口。
 */
object BleRequest {

    /**
     * Compared with byte 1 of every incoming frame; any other value rejects the frame.
     */
    private const val PROTOCOL_VERSION: Byte = 1

    /**
     * Bit 0 of the flag byte at offset 2 marks an encrypted payload, both in parseNewFrame and in
     * commitEncryptedSend.
     */
    private const val FLAG_ENC = 0x01

    /**
     * Bits 2 to 7 of the flag byte must be zero; bit 1 is neither checked nor used here.
     */
    private const val FLAG_RSV_MASK = 0xFC

    /**
     * The CRC-16 sits in the last two bytes in little-endian order and covers bytes 1 up to, but
     * not including, the CRC.
     */
    private const val CRC_LEN = 2

    /**
     * An encrypted payload shorter than this cannot hold the GCM tag and is rejected before
     * decryption.
     */
    private const val GCM_TAG_LEN = 16

    /**
     * Sequence number, two bytes little-endian at offsets 3 and 4, also read back by
     * rollbackFrameSeq on outgoing frames.
     */
    private const val SEQ_OFFSET = 3

    private const val SRC_ROLE_OFFSET = 5

    private const val DST_ROLE_OFFSET = 6

    /**
     * Command, two bytes little-endian at offsets 7 and 8.
     */
    private const val CMD_OFFSET = 7

    /**
     * Total frame length, two bytes little-endian at offsets 9 and 10, counting header, payload
     * and CRC; it must equal the received byte count.
     */
    private const val FRAME_LEN_OFFSET = 9

    /**
     * The header takes bytes 0 to 10, so the payload starts right after it.
     */
    private const val PAYLOAD_START = 11

    /**
     * 11 header bytes plus 2 CRC bytes, so a frame of exactly 13 bytes has an empty payload.
     */
    private const val MIN_FRAME_SIZE = 13

    /**
     * Upper bound on the frame length field; larger values are reported as a length error.
     */
    private const val MAX_FRAME_SIZE = 244

    private const val LV_LEN_SIZE = 1

    /**
     * One length byte plus a two-byte command, which is why the ACK result code is read at offset
     * 3 in normalizeResponse.
     */
    private const val LV_ORIGINAL_CMD_SIZE = 3

    /**
     * Serializes individual characteristic writes, including writes from sendOnly paths that do
     * not hold requestMutex.
     */
    private val writeMutex = Mutex()

    /**
     * 同一时间只允许一个请求在途。
     */
    private val requestMutex = Mutex()

    /**
     * 已解码帧缓存（最多 32 条，按访问顺序淘汰）；同一源包再次解析时直接返回缓存结果，不会再次推进接收计数。
     */
    private val decodedFrameCache = object : LinkedHashMap<String, ResData>(32, 0.75f, true) {
        // With access order enabled in the constructor, the least recently read or written entry
        // is dropped once a 33rd entry arrives.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ResData>?): Boolean {
            return size > 32
        }
    }

    /**
     * 入站帧首次解码成功后的回调。
     */
    var onDecodedFrame: ((ResData) -> Unit)? = null

    /**
     * The key combines the MAC, the packet length and its content hash, so an equal packet from
     * the same device maps to the same entry.
     */
    private fun decodedFrameKey(mac: String, data: ByteArray): String = "$mac:${data.size}:${data.contentHashCode()}"

    /** 发送普通命令并等待响应，失败时通过 errorMsg 回调错误信息。 */
    suspend fun requestCommon(
        reqData: ReqData,
        maxTime: Long = 10000L,
        delayTime: Long = 200L,
        errorMsg: (String) -> Unit = {}
    ): ByteBuffer? {
        // Checked before any builder is made or frame written, so a rejected command never touches
        // device transmit state.
        if (requiresAuth(reqData)) {
            errorMsg("发送敏感命令前请先完成认证：${reqData.cmd.toHex()}")
            return null
        }
        // Every builder field comes from reqData; the UUIDs come from reqData.uuidData.
        return requestBuild(reqData, maxTime, delayTime, errorMsg) {
            name(reqData.name)
            cmd(reqData.cmd)
            desMac(reqData.desMac.mac)
            receiveId(reqData.desMac.receiveId)
            needEncrypt(reqData.needEncrypt)
            isSecurityCmd(reqData.isSecurityCmd)
            data(reqData.data, reqData.onBuildFrames)
            uuidService(reqData.uuidData.uuidService)
            uuidIndicate(reqData.uuidData.uuidIndicate)
            uuidWrite(reqData.uuidData.uuidWrite)
        }
    }

    /**
     * 发送普通命令并等待响应，返回结构化结果。
     */
    suspend fun requestCommonResult(
        reqData: ReqData,
        maxTime: Long = 10000L,
        delayTime: Long = 200L
    ): BleRequestResult<ByteBuffer> {
        if (requiresAuth(reqData)) {
            return BleRequestResult.Failure(BleTransportError.InvalidFrame("发送敏感命令前请先完成认证：${reqData.cmd.toHex()}"))
        }
        return requestResultBuild(reqData, maxTime, delayTime) {
            name(reqData.name)
            cmd(reqData.cmd)
            desMac(reqData.desMac.mac)
            receiveId(reqData.desMac.receiveId)
            needEncrypt(reqData.needEncrypt)
            isSecurityCmd(reqData.isSecurityCmd)
            data(reqData.data, reqData.onBuildFrames)
            uuidService(reqData.uuidData.uuidService)
            uuidIndicate(reqData.uuidData.uuidIndicate)
            uuidWrite(reqData.uuidData.uuidWrite)
        }
    }

    /** 发送命令，不等待响应帧。 */
    suspend fun sendCommon(reqData: ReqData, delayTime: Long = 200L): Boolean {
        if (requiresAuth(reqData)) {
            LogUtils.e("发送敏感命令前请先完成认证：${reqData.cmd.toHex()}")
            return false
        }
        val builder = ApiBuilder().apply {
            name(reqData.name)
            cmd(reqData.cmd)
            desMac(reqData.desMac.mac)
            receiveId(reqData.desMac.receiveId)
            needEncrypt(reqData.needEncrypt)
            isSecurityCmd(reqData.isSecurityCmd)
            data(reqData.data, reqData.onBuildFrames)
            uuidService(reqData.uuidData.uuidService)
            uuidIndicate(reqData.uuidData.uuidIndicate)
            uuidWrite(reqData.uuidData.uuidWrite)
        }
        // The !! throws NullPointerException when no device is current, so a device must be
        // connected before calling.
        val device = Ble.currentBleDevice.bleDevice!!
        // Unlike request, counters here are committed against the connected device's MAC rather
        // than reqData.desMac.
        return sendOnly(device, builder.uuidService, builder.uuidWrite, builder.contentPart, delayTime)
    }

    suspend fun sendCommonWithoutResponse(
        reqData: ReqData,
        uuidService: String,
        uuidWrite: String,
        delayTime: Long = 0L
    ): Boolean {
        // Same authentication gate as requestCommon, but the failure is only logged and reported
        // as false.
        if (requiresAuth(reqData)) {
            LogUtils.e("发送敏感命令前请先完成认证：${reqData.cmd.toHex()}")
            return false
        }
        val builder = ApiBuilder().apply {
            name(reqData.name)
            cmd(reqData.cmd)
            desMac(reqData.desMac.mac)
            receiveId(reqData.desMac.receiveId)
            needEncrypt(reqData.needEncrypt)
            isSecurityCmd(reqData.isSecurityCmd)
            data(reqData.data, reqData.onBuildFrames)
            uuidService(uuidService)
            uuidIndicate(uuidWrite)
            uuidWrite(uuidWrite)
        }
        val device = Ble.currentBleDevice.bleDevice!!
        // Uses the no-response write path, which still waits for the write callback before sending
        // the next frame.
        return sendOnlyWithoutResponse(device, builder.uuidService, builder.uuidWrite, builder.contentPart, delayTime)
    }

    /** 构建请求帧并发送，返回响应数据；失败时回调 error 并返回 null。 */
    suspend fun requestBuild(
        reqData: ReqData,
        maxTime: Long,
        delayTime: Long,
        error: (String) -> Unit,
        init: ApiBuilder.() -> Unit
    ): ByteBuffer? {
        // Applying init fills the builder; contentPart holds the frames to write in order.
        val builder = ApiBuilder().apply(init)
        val device = Ble.currentBleDevice.bleDevice!!
        val result = request(
            device,
            builder.uuidService, builder.uuidWrite,
            builder.contentPart,
            builder.cmd, builder.desMac, builder.name,
            reqData,
            maxTime, delayTime
        )
        // A null dataAll is the failure signal; result.msg carries the reason, falling back to a
        // generic text.
        val dataAll = result.dataAll
        if (dataAll == null) {
            val msg = result.msg ?: "请求失败"
            error(msg)
            return null
        }
        // The buffer is copied out only for logging and then rewound, so the caller gets it
        // positioned at the start.
        val dataByteArray = ByteArray(dataAll.remaining())
        result.dataAll?.get(dataByteArray)
        result.dataAll?.rewind()
        LogUtils.i(
            """
            ---蓝牙响应---
            序号 发送:${builder.rn.toHex()}, 接收:${result.seq?.toHex()}
            命令 发送:${builder.cmd.toHex()}, 接收:${result.cmd?.toHex()}
            名称:${builder.name}
            数据:${dataByteArray.printHex()}
            """.trimIndent()
        )
        return dataAll
    }

    suspend fun requestResultBuild(
        reqData: ReqData,
        maxTime: Long,
        delayTime: Long,
        init: ApiBuilder.() -> Unit
    ): BleRequestResult<ByteBuffer> {
        val builder = ApiBuilder().apply(init)
        val device = Ble.currentBleDevice.bleDevice!!
        val result = requestResult(
            device,
            builder.uuidService, builder.uuidWrite,
            builder.contentPart,
            builder.cmd, builder.desMac, builder.name,
            reqData,
            maxTime, delayTime
        )
        // All three outcomes are returned unchanged; this branch only logs them, with the NACK
        // case listing each decoded field.
        return when (result) {
            is BleRequestResult.Success -> {
                val data = result.data
                // Copying advances the buffer position, so rewind is needed or the caller would
                // see zero remaining bytes.
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                data.rewind()
                LogUtils.i(
                    """
                    ---蓝牙响应(Result)---
                    命令 发送:${builder.cmd.toHex()}
                    名称:${builder.name}
                    数据:${bytes.printHex()}
                    """.trimIndent()
                )
                result
            }
            is BleRequestResult.Nack -> {
                val error = result.error
                LogUtils.e(
                    """
                    ---蓝牙NACK响应---
                    序号:${error.sequence.toHex()}
                    命令 发送:${builder.cmd.toHex()}
                    原始命令:${error.originalCommand.toHex()}
                    错误码:${error.errorCode.toHex()}
                    错误参数:${error.errorParameter.printHex()}
                    时间戳:${error.timestampSeconds}
                    描述:${error.protocolDescription()}
                    """.trimIndent()
                )
                result
            }
            is BleRequestResult.Failure -> {
                LogUtils.e(
                    """
                    ---蓝牙请求失败---
                    命令:${builder.cmd.toHex()}
                    名称:${builder.name}
                    错误:${result.error}
                    """.trimIndent()
                )
                result
            }
        }
    }

    /** 依次写入各帧，全部成功后等待匹配当前请求的响应帧。 */
    suspend fun request(
        bleDevice: BleDevice,
        uuidService: String,
        uuidWrite: String,
        data: Array<ByteArray>,
        cmd: Int,
        desMac: String,
        name: String,
        reqData: ReqData,
        maxTime: Long,
        delayTime: Long,
    ): ResData {
        // The lock covers both the writes and the wait, so a second request cannot send until this
        // one has its response or times out.
        return requestMutex.withLock {
            // firstOrNull stops at the first frame whose write fails, so later frames are never
            // sent; frames already written keep their committed counters.
            val failedFrame = data.firstOrNull { frame ->
                LogUtils.i(
                    """
                    ---蓝牙写入---
                    服务标识:$uuidService
                    写入标识:$uuidWrite
                    命令:${cmd.toHex()}
                    名称:$name
                    数据:${frame.printHex()}
                    """.trimIndent()
                )
                // The delay runs before every frame, the first included, so a single-frame request
                // still waits delayTime before writing.
                delay(delayTime)
                val success = baseRequest(bleDevice, uuidService, uuidWrite, frame)
                if (success) {
                    // The transmit counter is committed only after the device confirms the write,
                    // keeping it in step with what was really sent.
                    commitEncryptedSend(desMac, frame)
                }
                !success
            }
            // Only the failed frame's sequence is rolled back, read from bytes 3 and 4 of that
            // frame.
            if (failedFrame != null) {
                rollbackFrameSeq(desMac, failedFrame)
                return@withLock ResData("发送失败").also { LogUtils.e(it.msg) }
            }
            // Mutable holder captured by the filter lambda, keeping the most recent frame that
            // failed to decode.
            val lastParseError = Ref.ObjectRef<ResData?>()
            // If nothing matches within maxTime (10000 ms by default), the result is the last
            // decode failure seen, or a timeout message when none arrived.
            val result = withTimeoutOrNull(maxTime) {
                // A frame must carry the request's sequence and pass isExpectedResponse; others
                // return null here, and only those with an error message are remembered.
                awaitResponse(desMac, lastParseError, reqData, name)
            } ?: lastParseError.element ?: ResData("等待超时").also { LogUtils.e(it.msg) }
            result
        }
    }

    /**
     * Same write, rollback and wait flow as request, but failures become typed errors:
     * WriteFailed, the last InvalidFrame, or Timeout.
     */
    suspend fun requestResult(
        bleDevice: BleDevice,
        uuidService: String,
        uuidWrite: String,
        data: Array<ByteArray>,
        cmd: Int,
        desMac: String,
        name: String,
        reqData: ReqData,
        maxTime: Long,
        delayTime: Long,
    ): BleRequestResult<ByteBuffer> {
        return requestMutex.withLock {
            val failedFrame = data.firstOrNull { frame ->
                LogUtils.i(
                    """
                    ---蓝牙写入---
                    服务标识:$uuidService
                    写入标识:$uuidWrite
                    命令:${cmd.toHex()}
                    名称:$name
                    数据:${frame.printHex()}
                    """.trimIndent()
                )
                delay(delayTime)
                val success = baseRequest(bleDevice, uuidService, uuidWrite, frame)
                if (success) {
                    commitEncryptedSend(desMac, frame)
                }
                !success
            }
            if (failedFrame != null) {
                rollbackFrameSeq(desMac, failedFrame)
                // WriteFailed carries null here; the failed frame is only visible through the
                // rollback.
                return@withLock BleRequestResult.Failure(BleTransportError.WriteFailed(null)).also {
                    LogUtils.e("发送失败")
                }
            }

            val lastParseError = Ref.ObjectRef<BleTransportError?>()
            // Without a match before maxTime, the last decode error wins over Timeout.
            val result = withTimeoutOrNull(maxTime) {
                waitRequestResult(desMac, lastParseError, reqData, name)
            } ?: BleRequestResult.Failure(lastParseError.element ?: BleTransportError.Timeout).also {
                LogUtils.e("请求超时或失败: ${it.error}")
            }
            result
        }
    }

    /**
     * Waits for any frame with the given command, without a sequence check and without taking
     * requestMutex, so it can run next to a pending request.
     */
    suspend fun waitCommonResponse(
        cmd: Int,
        desMac: String,
        maxTime: Long,
        error: (String) -> Unit
    ): ByteBuffer? {
        val result = withTimeoutOrNull(maxTime) {
            waitCommonResponse(desMac, cmd)
        } ?: run {
            ResData("等待超时").also { LogUtils.e(it.msg) }
        }
        // A timeout ends here as a ResData without data, so error is called with its message.
        val dataAll = result.dataAll
        if (dataAll == null) {
            val msg = result.msg ?: "等待响应失败"
            error(msg)
            return null
        }
        return dataAll
    }

    /**
     * Writes every frame with no response wait; true only when every write succeeds, and true for
     * an empty array.
     */
    private suspend fun sendOnly(
        bleDevice: BleDevice,
        uuidService: String,
        uuidWrite: String,
        data: Array<ByteArray>,
        delayTime: Long,
    ): Boolean {
        // On failure the remaining frames are skipped and no sequence is rolled back, unlike
        // request.
        return data.firstOrNull { frame ->
            delay(delayTime)
            val success = baseRequest(bleDevice, uuidService, uuidWrite, frame)
            if (success) {
                commitEncryptedSend(bleDevice.mac, frame)
            }
            !success
        } == null
    }

    /**
     * Same loop as sendOnly, but each frame goes through writeWithoutResponse.
     */
    private suspend fun sendOnlyWithoutResponse(
        bleDevice: BleDevice,
        uuidService: String,
        uuidWrite: String,
        data: Array<ByteArray>,
        delayTime: Long,
    ): Boolean {
        return data.firstOrNull { frame ->
            delay(delayTime)
            val success = writeWithoutResponse(bleDevice, uuidService, uuidWrite, frame)
            if (success) {
                commitEncryptedSend(bleDevice.mac, frame)
            }
            !success
        } == null
    }

    /** 写入一帧并等待写入回调结果，写入期间持有写锁。 */
    suspend fun baseRequest(
        bleDevice: BleDevice,
        uuidService: String,
        uuidWrite: String,
        data: ByteArray
    ): Boolean {
        // Holding writeMutex until the callback resumes keeps a second write from starting before
        // this one is acknowledged.
        return writeMutex.withLock {
            suspendCancellableCoroutine { continuation ->
                val resumed = AtomicBoolean(false)
                // On cancellation the flag is set first so a late callback cannot resume, and the
                // write callback is detached.
                continuation.invokeOnCancellation {
                    resumed.set(true)
                    BleManager.getInstance().removeWriteCallback(bleDevice, uuidWrite)
                }
                LogUtils.i(
                    """
                ---蓝牙写入请求开始---
                设备:${bleDevice.mac}
                服务标识:$uuidService
                写入标识:$uuidWrite
                长度:${data.size}
                数据:${data.printHex()}
                """.trimIndent()
                )
                BleManager.getInstance().write(bleDevice, uuidService, uuidWrite, data,
                    object : BleWriteCallback() {
                        override fun onWriteSuccess(current: Int, total: Int, justWrote: ByteArray) {
                            LogUtils.i(
                                """
                        ---蓝牙写入请求成功---
                        设备:${bleDevice.mac}
                        写入标识:$uuidWrite
                        进度:$current/$total
                        长度:${justWrote.size}
                        数据:${justWrote.printHex()}
                        """.trimIndent()
                            )
                            // Only the first success or failure callback resumes the
                            // coroutine; baseRequestFinish ignores later ones through the
                            // shared flag.
                            baseRequestFinish(bleDevice, uuidWrite, resumed, continuation, true)
                        }

                        override fun onWriteFailure(exception: BleException?) {
                            LogUtils.e(
                                """
                        ---蓝牙写入请求失败---
                        设备:${bleDevice.mac}
                        服务标识:$uuidService
                        写入标识:$uuidWrite
                        数据:${data.printHex()}
                        错误:$exception
                        """.trimIndent()
                            )
                            baseRequestFinish(bleDevice, uuidWrite, resumed, continuation, false)
                        }
                    }
                )
            }
        }
    }

    /**
     * Mirrors baseRequest, but issues a write without response and logs only failures.
     */
    suspend fun writeWithoutResponse(
        bleDevice: BleDevice,
        uuidService: String,
        uuidWrite: String,
        data: ByteArray
    ): Boolean {
        return writeMutex.withLock {
            suspendCancellableCoroutine { continuation ->
                val resumed = AtomicBoolean(false)
                continuation.invokeOnCancellation {
                    resumed.set(true)
                    BleManager.getInstance().removeWriteCallback(bleDevice, uuidWrite)
                }
                LogUtils.i(
                    """
                    ---蓝牙无响应写入请求开始---
                    设备:${bleDevice.mac}
                    服务标识:$uuidService
                    写入标识:$uuidWrite
                    长度:${data.size}
                    数据:${data.printHex()}
                    """.trimIndent()
                )
                // Completion still depends on the library callback, so the write lock stays held
                // until it arrives or the coroutine is cancelled.
                BleManager.getInstance().writeWithoutResponse(bleDevice, uuidService, uuidWrite, data, object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrote: ByteArray) {
                        writeWithoutResponseFinish(bleDevice, uuidWrite, resumed, continuation, true)
                    }

                    override fun onWriteFailure(exception: BleException?) {
                        LogUtils.e(
                            """
                            ---蓝牙无响应写入请求失败---
                            设备:${bleDevice.mac}
                            服务标识:$uuidService
                            写入标识:$uuidWrite
                            数据:${data.printHex()}
                            错误:$exception
                            """.trimIndent()
                        )
                        writeWithoutResponseFinish(bleDevice, uuidWrite, resumed, continuation, false)
                    }
                })
            }
        }
    }

    /** 解析原始字节帧，失败时记录错误。 */
    fun handleByteArray(data: ByteArray, mac: String, rn: Int = 0): ResData {
        // Parsing runs with committed security state, so a cached decode of the same packet is
        // returned instead of decoding again.
        val result = parseNewFrame(data, mac)
        if (result.data == null) {
            // handlerErrorRes clears data and overwrites msg on the same object that is returned.
            handlerErrorRes(result.msg ?: "解析错误", result)
        }
        return result
    }

    fun handleFlowData(data: ByteArray, mac: String): ResData {
        // Same decode as handleByteArray; success is logged at debug level, failure goes through
        // handlerErrorRes with a fallback message.
        val result = parseNewFrame(data, mac)
        if (result.data == null) {
            handlerErrorRes(result.msg ?: "流数据解析错误", result)
        } else {
            LogUtils.d(
                """
                ---蓝牙流数据帧---
                序号:${result.seq?.toHex()}
                命令:${result.cmd?.toHex()}
                数据:${result.data?.printHex()}
                """.trimIndent()
            )
        }
        return result
    }

    /**
     * 解码入站帧，成功时把结果放入缓存并通知 onDecodedFrame。
     *
     * 之后以相同源包调用 parseNewFrame 会直接取回缓存结果，不会再次解密或推进接收计数。
     */
    fun observeIncomingFrame(data: ByteArray, mac: String): ResData {
        // A packet already cached is taken out of the cache by parseNewFrame, then stored again
        // below and announced again.
        val result = parseNewFrame(data, mac, commitSecurityState = true)
        if (result.data != null) {
            synchronized(decodedFrameCache) {
                // The payload array is copied into the cached entry, so later changes to the
                // returned result's data do not reach the cache.
                decodedFrameCache[decodedFrameKey(mac, data)] = result.copy(data = result.data?.copyOf())
            }
            // Called after the cache is updated, so a listener that parses the same packet gets
            // the cached result.
            onDecodedFrame?.invoke(result)
            LogUtils.d(
                "BLE decoded incoming frame: " +
                    "seq=${result.seq?.toHex()}, cmd=${result.cmd?.toHex()}, " +
                    "flag=${result.flag?.toHex()}, payload=${result.data?.printHex()}"
            )
        } else {
            LogUtils.w("BLE incoming frame decode skipped: ${result.msg ?: "unknown error"}")
        }
        return result
    }

    /** 解析 11B 头 + payload + 2B CRC 的通信帧。 */
    private fun parseNewFrame(
        data: ByteArray,
        mac: String,
        commitSecurityState: Boolean = true
    ): ResData {
        // Removing on hit means each cached decode is served once; the next parse of that packet
        // decodes from scratch.
        if (commitSecurityState) {
            synchronized(decodedFrameCache) {
                decodedFrameCache.remove(decodedFrameKey(mac, data))?.let { return it }
            }
        }
        // Checks run from cheapest to most expensive: size, header byte, version, length field,
        // CRC, reserved bits, then security state.
        if (data.isEmpty()) return ResData("数据为空")
        if (data.size < MIN_FRAME_SIZE) return ResData("帧长度错误", data)
        if (data[0] != 0xAA.toByte()) return ResData("帧头错误", data)
        if (data[1] != PROTOCOL_VERSION) return ResData("协议版本不匹配", data)
        // The length field must match the received size exactly; a 29-byte packet needs bytes 9
        // and 10 to be 1D 00.
        val frameLen = byteArrayOf(data[FRAME_LEN_OFFSET], data[FRAME_LEN_OFFSET + 1]).to2Int(ByteOrder.LITTLE_ENDIAN)
        if (frameLen !in MIN_FRAME_SIZE..MAX_FRAME_SIZE || data.size != frameLen) return ResData("帧长度错误", data)

        // For frameLen 29 the payload is 16 bytes, ending at index 27, and the CRC sits at indices
        // 27 and 28.
        val payloadLen = frameLen - MIN_FRAME_SIZE
        val payloadEnd = PAYLOAD_START + payloadLen
        // The header byte at index 0 is left out of the CRC, so for a 13-byte frame the CRC covers
        // indices 1 to 10.
        val crcData = data.copyOfRange(1, data.size - CRC_LEN)
        val expect = byteArrayOf(data[data.size - CRC_LEN], data[data.size - 1]).to2Int(ByteOrder.LITTLE_ENDIAN)
        val local = Crc16Util.calcCrc16Ccitt(crcData)
        if (expect != local) return ResData("数据校验失败", data)

        val flag = data[2].toUInt()
        // For example a flag of 0x05 fails here because bit 2 is set, while 0x01 passes as
        // encrypted.
        if ((flag and FLAG_RSV_MASK) != 0) return ResData("标志位保留位错误", data)
        val seq = byteArrayOf(data[SEQ_OFFSET], data[SEQ_OFFSET + 1]).to2Int(ByteOrder.LITTLE_ENDIAN)
        val srcRole = data[SRC_ROLE_OFFSET].toUInt()
        val dstRole = data[DST_ROLE_OFFSET].toUInt()
        val cmd = byteArrayOf(data[CMD_OFFSET], data[CMD_OFFSET + 1]).to2Int(ByteOrder.LITTLE_ENDIAN)
        val isEnc = (flag and FLAG_ENC) == FLAG_ENC

        // Once a MAC is authenticated, plaintext frames are rejected unless SecuritySession allows
        // their command in plaintext.
        if (!isEnc && SecuritySession.isAuthenticated(mac) &&
            !SecuritySession.plaintextAllowedAfterAuthentication(cmd)) {
            return ResData("已认证会话拒绝明文业务帧", cmd = cmd, seq = seq, flag = flag, rn = seq)
        }

        // The sequence is checked before decryption but committed only after the frame fully
        // decodes, so a rejected frame leaves the receive sequence untouched.
        if (!SecuritySession.checkRxSeq(mac, seq, isEnc)) {
            return ResData("帧序号不连续", cmd = cmd, seq = seq, flag = flag, rn = seq)
        }

        // The payload is taken from index 11 up to the CRC and is replaced by the plaintext when
        // encrypted.
        var realData = data.copyOfRange(PAYLOAD_START, payloadEnd)
        if (isEnc) {
            if (realData.size < GCM_TAG_LEN) {
                return ResData(
                    "加密载荷长度错误", cmd = cmd, seq = seq, flag = flag, srcRole = srcRole,
                    dstRole = dstRole, frameLen = frameLen, rn = seq
                )
            }
            val key = SecuritySession.rxKey(mac) ?: return ResData(
                "会话密钥为空", cmd = cmd, seq = seq, flag = flag, srcRole = srcRole,
                dstRole = dstRole, frameLen = frameLen, rn = seq
            )
            // Header bytes 1 to 10 (version, flag, sequence, roles, command and length) are
            // authenticated as GCM associated data, so changing any of them fails decryption.
            val aad = data.copyOfRange(1, PAYLOAD_START)
            val prefix = SecuritySession.rxIvPrefix(mac)
                ?: return ResData("接收IV前缀为空", cmd = cmd, seq = seq, flag = flag, rn = seq)
            // The nonce comes from the receive IV prefix and the current receive counter, which
            // moves forward only after a successful decrypt.
            val iv = Aes256Gcm.nonce(
                prefix,
                SecuritySession.rxCounter(mac)
            )
            val plainText = Aes256Gcm.decrypt(
                key, iv, realData, aad
            )
            // A null result is treated as failure; the session is cleared and neither the counter
            // nor the sequence is committed.
            if (plainText == null) {
                // 解密失败时清除已认证会话，且不提交接收计数
                val failed = ResData(
                    "数据解密失败", cmd = cmd, seq = seq, flag = flag, srcRole = srcRole,
                    dstRole = dstRole, frameLen = frameLen, rn = seq
                )
                SecuritySession.clearAuthenticatedSession(mac)
                return failed
            }
            realData = plainText
            if (commitSecurityState) SecuritySession.commitRxCounter(mac)
        }
        // Committed for plaintext and encrypted frames alike, after every check has passed.
        if (commitSecurityState) SecuritySession.commitRxSeq(mac, seq)

        // A null msg with non-null data is what callers treat as a successful decode.
        val result = ResData(
            null,
            realData,
            cmd,
            seq,
            1,
            0,
            flag,
            srcRole,
            dstRole,
            frameLen,
            seq,
        )
        LogUtils.d(
            """
            ---蓝牙帧解析成功---
            协议:${data[1].toHex()}
            序号:${seq.toHex()}
            源角色:${srcRole.toHex()}
            目标角色:${dstRole.toHex()}
            命令:${cmd.toHex()}
            长度字段:${frameLen.toHex()}
            帧长度:$frameLen
            载荷长度:$payloadLen
            数据:${realData.printHex()}
            """.trimIndent()
        )
        TableLogger.btTableLog(3, "解析蓝牙帧", data)
        return result
    }

    /**
     * Mutates the given result in place so callers that test data for null see the failure.
     */
    fun handlerErrorRes(msg: String, result: ResData) {
        val tempData = result.data
        result.data = null
        result.msg = msg
        LogUtils.e(
            """
            ---蓝牙错误---
            $msg
            数据:${tempData?.printHex()}
            """.trimIndent()
        )
    }

    /**
     * 解析 NACK payload：[原始命令 LV][错误码 LV][扩展数据 LV][时间戳 LV]
     */
    internal fun parseNackPayload(data: ByteArray, sequence: Int): BleNackError {
        val fields = LvReader(data)
        // require throws IllegalArgumentException when fewer than four LV fields are present, so a
        // short NACK payload throws instead of returning.
        require(fields.getSize() >= 4) { "NACK payload field count invalid: expected >= 4, got ${fields.getSize()}" }
        return BleNackError(
            originalCommand = fields.uint16(0),
            errorCode = fields.uint16(1),
            errorParameter = fields.bytes(2),
            timestampSeconds = fields.uint32(3),
            sequence = sequence
        )
    }

    /**
     * 解析 NACK 错误码并映射为错误描述。
     */
    private fun parseProtocolError(
        data: ByteArray,
        fromGenericNack: Boolean = false
    ): ResError {
        // An empty payload gives code 0; an unparsable one falls back to its first byte as an
        // unsigned code.
        if (data.isEmpty()) return ResError("未知错误", 0)
        val errCode = if (fromGenericNack) parseGenericNackErrorCode(data) else parseNackErrorCode(data)
        return if (errCode != null) getIPGError(errCode) else ResError("未知错误", data[0].toUByte().toInt())
    }

    private fun parseNackErrorCode(data: ByteArray): Int? {
        // Matches a payload that starts with a two-byte LV and then another two-byte LV, for
        // example 02 34 12 02 03 01 reads code 0x0103; otherwise the first two bytes are read
        // directly.
        if (data.size >= 7 && data[0].toUInt() == 0x02 && data[3].toUInt() == 0x02) {
            return byteArrayOf(data[4], data[5]).to2Int(ByteOrder.LITTLE_ENDIAN)
        }
        if (data.size >= 2) {
            return byteArrayOf(data[0], data[1]).to2Int(ByteOrder.LITTLE_ENDIAN)
        }
        return null
    }

    /** 读取普通 ACK/NACK 的第 1 个 LV：原始命令。 */
    internal fun parseGenericOriginalCmd(data: ByteArray?): Int? {
        // The first field must be exactly two bytes, for example 02 34 12 gives 0x1234; any other
        // length gives null.
        val field = readLvField(data, 0) ?: return null
        if (field.value.size != 2) return null
        return field.value.to2Int(ByteOrder.LITTLE_ENDIAN)
    }

    private fun parseGenericNackErrorCode(data: ByteArray): Int? {
        val originalCmd = readLvField(data, 0) ?: return null
        // The error code is the second LV and must be exactly two bytes, read little-endian.
        val errorCode = readLvField(data, originalCmd.nextIndex) ?: return null
        if (errorCode.value.size != 2) return null
        return errorCode.value.to2Int(ByteOrder.LITTLE_ENDIAN)
    }

    /** 读取首个 LV 字段作为 1B 结果码。 */
    private fun parseResultCode(data: ByteArray): Int? {
        // Only a one-byte first field counts as a result code; longer or shorter fields give null,
        // so the payload is passed through unchanged.
        val field = readLvField(data, 0) ?: return null
        if (field.value.size != 1) return null
        return field.value[0].toUInt()
    }

    /** 去掉首个 LV 字段，返回剩余数据。 */
    private fun stripFirstLvField(data: ByteArray): ByteArray {
        // If the first field cannot be read, the payload is returned unchanged.
        val field = readLvField(data, 0) ?: return data
        return data.copyOfRange(field.nextIndex, data.size)
    }

    private fun readLvField(data: ByteArray?, offset: Int): LvField? {
        // With 02 34 12 01 00 at offset 0 the length is 2, the value is 34 12 and nextIndex is 3;
        // a length running past the end gives null.
        if (data == null || offset !in data.indices) return null
        val len = data[offset].toUInt()
        val valueStart = offset + 1
        val valueEnd = valueStart + len
        if (valueEnd > data.size) return null
        return LvField(
            value = data.copyOfRange(valueStart, valueEnd),
            nextIndex = valueEnd
        )
    }

    /**
     * nextIndex is the offset right after the value, where the next length byte is expected.
     */
    private data class LvField(val value: ByteArray, val nextIndex: Int)



    /**
     * Maps a two-byte protocol code to its message, grouped by high byte, with 0x01xx for frame
     * and transport errors and 0x02xx for authentication; any unlisted code becomes the
     * unknown-error message with the code kept.
     */
    private fun getIPGError(ipgCode: Int): ResError {
        return when (ipgCode) {
            0x0101 -> ResError("数据校验失败", ipgCode)
            0x0102 -> ResError("帧序号不连续", ipgCode)
            0x0103 -> ResError("帧长度错误", ipgCode)
            0x0104 -> ResError("协议版本不匹配", ipgCode)
            0x0105 -> ResError("未定义命令", ipgCode)
            0x0106 -> ResError("最大传输单元超限或命令过于频繁", ipgCode)
            0x0107 -> ResError("响应超时", ipgCode)
            0x0108 -> ResError("加密模式违规", ipgCode)

            0x0201 -> ResError("认证失败", ipgCode)
            0x0202 -> ResError("会话过期", ipgCode)
            0x0203 -> ResError("主机未注册", ipgCode)
            0x0204 -> ResError("密钥确认失败", ipgCode)
            0x0205 -> ResError("认证已锁定", ipgCode)
            0x0206 -> ResError("注册被拒绝", ipgCode)
            0x0207 -> ResError("存储已满", ipgCode)

            0x0301 -> ResError("频率超出范围", ipgCode)
            0x0302 -> ResError("脉宽超出范围", ipgCode)
            0x0303 -> ResError("幅度超出范围", ipgCode)
            0x0304 -> ResError("电极配置无效", ipgCode)
            0x0305 -> ResError("电荷密度超限", ipgCode)
            0x0306 -> ResError("参数组合不兼容", ipgCode)
            0x0307 -> ResError("斜坡时间无效", ipgCode)
            0x0308 -> ResError("保留字段不为零", ipgCode)

            0x0401 -> ResError("设备电池电量低", ipgCode)
            0x0402 -> ResError("电极阻抗异常", ipgCode)
            0x0403 -> ResError("设备温度过高", ipgCode)
            0x0404 -> ResError("刺激输出过流", ipgCode)
            0x0405 -> ResError("存储空间不足", ipgCode)

            0x0501 -> ResError("固件包校验失败", ipgCode)
            0x0502 -> ResError("固件版本不兼容", ipgCode)
            0x0503 -> ResError("固件升级传输中断", ipgCode)
            else -> ResError("未知错误", ipgCode)
        }
    }

    /**
     * 敏感命令需要先建立加密会话
     */
    private fun requiresAuth(reqData: ReqData): Boolean {
        // Security commands pass even when encryption is requested, since they are what establish
        // the session.
        return reqData.needEncrypt && !reqData.isSecurityCmd &&
                !SecuritySession.isAuthenticated(reqData.desMac.mac)
    }

    /**
     * 写入成功后再提交加密计数器。
     *
     * 帧 flag 的 bit0 表示加密，只有加密帧才提交发送计数器。
     */
    private fun commitEncryptedSend(mac: String, frame: ByteArray) {
        // Frames of two bytes or fewer have no flag byte and commit nothing.
        if (frame.size <= 2) return
        val encrypted = (frame[2].toInt() and FLAG_ENC) == FLAG_ENC
        if (encrypted) {
            SecuritySession.commitTxCounter(mac)
        }
    }

    /** 写入失败后回滚该帧的发送序号。 */
    private fun rollbackFrameSeq(mac: String, frame: ByteArray) {
        // Frames shorter than five bytes hold no full sequence and are left alone.
        if (frame.size < 5) return
        val failedSeq = byteArrayOf(frame[SEQ_OFFSET], frame[SEQ_OFFSET + 1]).to2Int(ByteOrder.LITTLE_ENDIAN)
        SecuritySession.rollbackTxSeq(mac, failedSeq)
    }

    /** 响应命令必须属于当前请求；NACK/ACK 只有在原始命令能对应当前请求时才接受。 */
    internal fun isExpectedResponse(
        resData: ResData,
        reqData: ReqData
    ): Boolean {
        // A frame with no command never matches; a command listed in responseCmds matches without
        // looking at the payload.
        val cmd = resData.cmd ?: return false
        if (reqData.responseCmds.contains(cmd)) return true
        val isGenericResult = cmd == reqData.ackCmd || cmd == reqData.nackCmd
        if (!isGenericResult) return false
        // Generic ACK/NACK frames must name the request's command, or 0x0000, in their first LV;
        // for example 02 34 12 matches a request for 0x1234.
        val originalCmd = parseGenericOriginalCmd(resData.data) ?: return false
        return originalCmd == reqData.cmd || originalCmd == 0x0000
    }

    /**
     * 把匹配的响应回调给请求方，回调异常只记录日志。
     */
    internal fun notifyReceiveResponse(reqData: ReqData, resData: ResData) {
        // Any Throwable from the listener is logged and swallowed, so a faulty listener cannot
        // abort the wait or leave requestMutex locked.
        try {
            reqData.onReceiveResponse?.invoke(resData)
        } catch (throwable: Throwable) {
            LogUtils.e(throwable)
        }
    }

    /**
     * 业务等待队列只接受当前请求要求的业务命令，以及通用 ACK/NACK。
     */
    internal fun isExpectedResponseCmd(cmd: Int?, reqData: ReqData): Boolean {
        // A command-only check, narrower than isExpectedResponse because it does not inspect the
        // original command in ACK/NACK payloads.
        if (cmd == null) return false
        return cmd in reqData.responseCmds || cmd == reqData.ackCmd || cmd == reqData.nackCmd
    }

    /** 把通用 ACK/NACK 归一成调用方真正需要消费的 data。 */
    internal fun normalizeResponse(resData: ResData, reqData: ReqData): ResData {
        // Branches are tried in order, NACK then ACK then stripStatus; a frame without data is
        // returned as is.
        val dataPayload = resData.data ?: return resData
        return when {
            // A NACK always loses its data; msg becomes the hex code and its text, for example
            // 0x0201 gives the authentication-failed message.
            reqData.nackCmd != null && resData.cmd == reqData.nackCmd -> {
                val error = parseProtocolError(dataPayload, fromGenericNack = true)
                resData.copy(
                    data = null,
                    msg = "${error.ipgCode.toHex()}->${error.msg}"
                )
            }
            reqData.ackCmd != null && resData.cmd == reqData.ackCmd -> {
                // 结果码位于原始命令 LV（3 字节）之后
                val resultCode = readLvField(dataPayload, LV_ORIGINAL_CMD_SIZE)?.value?.firstOrNull()?.toUInt()
                // A missing result code also counts as failure and is reported with code 0 as the
                // unknown-error message.
                if (resultCode != 0) {
                    val error = getIPGError(resultCode ?: 0)
                    resData.copy(
                        data = null,
                        msg = "${error.ipgCode.toHex()}->${error.msg}"
                    )
                } else {
                    resData
                }
            }
            // Only for non-ACK/NACK frames that asked for a status byte to be stripped.
            reqData.stripStatus && dataPayload.isNotEmpty() -> {
                val status = parseResultCode(dataPayload)
                when {
                    status == null -> resData
                    status == 0 -> {
                        // Success changes data on the original object instead of copying, so the
                        // caller gets the payload without its leading status field.
                        resData.data = stripFirstLvField(dataPayload)
                        resData
                    }
                    else -> {
                        val error = getIPGError(status)
                        resData.copy(
                            data = null,
                            msg = "${error.ipgCode.toHex()}->${error.msg}"
                        )
                    }
                }
            }
            else -> resData
        }
    }

    /** 移除写入回调，并保证协程只被恢复一次。 */
    internal fun baseRequestFinish(
        bleDevice: BleDevice,
        uuidWrite: String,
        resumed: AtomicBoolean,
        continuation: CancellableContinuation<Boolean>,
        result: Boolean
    ) {
        // The callback is detached before resuming so the next write on the same characteristic
        // starts without a stale listener.
        BleManager.getInstance().removeWriteCallback(bleDevice, uuidWrite)
        if (resumed.compareAndSet(false, true) && continuation.isActive) {
            continuation.resume(result)
        }
    }

    /**
     * Same single-resume rule as baseRequestFinish, used by the no-response write path.
     */
    internal fun writeWithoutResponseFinish(
        bleDevice: BleDevice,
        uuidWrite: String,
        resumed: AtomicBoolean,
        continuation: CancellableContinuation<Boolean>,
        result: Boolean
    ) {
        BleManager.getInstance().removeWriteCallback(bleDevice, uuidWrite)
        if (resumed.compareAndSet(false, true) && continuation.isActive) {
            continuation.resume(result)
        }
    }
}
