/*
 * Waits for the reply to one BLE request by reading raw frames from the shared common channel and
 * parsing each against the target MAC. Each frame is then treated as a matching NACK, a matching
 * reply, a frame to skip, or a bad frame. A match is normalized and its payload wrapped as a
 * little-endian ByteBuffer for a Success result, while a matching NACK returns at once. Parse
 * problems go into lastParseError so the caller can read the latest one. The loop has no timeout
 * of its own and ends only on a match.
 */
package com.jalrovik.ble.helper.api

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.helper.bean.BleRequestResult
import com.jalrovik.ble.helper.bean.BleTransportError
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.ResData
import com.jalrovik.ble.helper.util.WriteHelper
import com.jalrovik.ble.helper.util.printHex
import com.jalrovik.ble.helper.util.toHex
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

/**
 * Returns null, not Success, when the matched frame carries no payload; the reason is left in
 * lastParseError.
 */
internal suspend fun BleRequest.waitRequestResult(
    desMac: String,
    lastParseError: Ref.ObjectRef<BleTransportError?>,
    reqData: ReqData,
    name: String
): BleRequestResult<ByteBuffer>? {
    var resData: ResData? = null
    while (resData == null) {
        val waitByteArray: ByteArray = WriteHelper.channelCommon.receive()
        val tmp = handleByteArray(waitByteArray, desMac)
        // A frame whose command cannot be parsed only updates lastParseError, and waiting goes on.
        if (tmp.cmd == null) {
            lastParseError.element = BleTransportError.InvalidFrame(tmp.msg ?: "帧解析失败")
            continue
        }

        val nackPayload = tmp.data
        if (reqData.nackCmd != null && tmp.cmd == reqData.nackCmd && nackPayload != null) {
            val nack = parseNackPayload(nackPayload, tmp.seq ?: 0)
            // An original command of 0 matches any request: for reqData.cmd 0x21, originalCommand
            // 0x21 or 0 returns Nack, while 0x22 falls through to the ordinary checks below.
            if (nack.originalCommand == reqData.cmd || nack.originalCommand == 0) {
                notifyReceiveResponse(reqData, tmp)
                LogUtils.d(
                    """
                                    ---匹配的蓝牙NACK响应---
                                    序号:${tmp.seq?.toHex()}
                                    命令:${tmp.cmd?.toHex()}
                                    原始命令:${nack.originalCommand.toHex()}
                                    错误码:${nack.errorCode.toHex()}
                                    错误参数:${nack.errorParameter.printHex()}
                                    时间戳:${nack.timestampSeconds}
                                    名称:${name}
                                    """.trimIndent()
                )
                return BleRequestResult.Nack(nack)
            }
        }

        // A frame without a payload ends the wait only when its command is an expected reply, and
        // it then reaches the end with dataAll unset and yields null.
        if (tmp.data == null) {
            if (isExpectedResponseCmd(tmp.cmd, reqData)) {
                notifyReceiveResponse(reqData, tmp)
                resData = tmp
                continue
            }
            lastParseError.element = BleTransportError.InvalidFrame(tmp.msg ?: "未知错误")
            continue
        }

        // Frames with data that fail the match are logged and skipped without touching
        // lastParseError.
        if (!isExpectedResponse(tmp, reqData)) {
            LogUtils.d(
                """
                            ---已忽略的蓝牙响应---
                            序号:${tmp.seq?.toHex()}
                            源角色:${tmp.srcRole?.toHex()}
                            目标角色:${tmp.dstRole?.toHex()}
                            命令:${tmp.cmd?.toHex()}
                            原始命令:${parseGenericOriginalCmd(tmp.data)?.toHex()}
                            名称:${name}
                            数据:${tmp.data?.printHex()}
                            """.trimIndent()
            )
        } else {
            notifyReceiveResponse(reqData, tmp)
            val normalized = normalizeResponse(tmp, reqData)
            // A normalized reply without data still ends the loop but, like the payload-free case
            // above, produces null.
            if (normalized.data == null) {
                resData = normalized
                continue
            }
            val payload = normalized.data ?: continue
            // Little-endian order makes later multi-byte reads on this buffer decode the low byte
            // first.
            normalized.dataAll =
                ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
            LogUtils.d(
                """
                        ---匹配的蓝牙响应---
                        序号:${normalized.seq?.toHex()}
                        源角色:${normalized.srcRole?.toHex()}
                        目标角色:${normalized.dstRole?.toHex()}
                        命令:${normalized.cmd?.toHex()}
                        原始命令:${parseGenericOriginalCmd(normalized.data)?.toHex()}
                        名称:${name}
                        数据:${normalized.data?.printHex()}
                        """.trimIndent()
            )
            resData = normalized
        }
    }
    val dataAll = resData.dataAll
    return if (dataAll != null) {
        BleRequestResult.Success(dataAll)
    } else {
        lastParseError.element = BleTransportError.InvalidFrame(resData.msg ?: "未知错误")
        null
    }
}
