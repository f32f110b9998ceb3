/*
 * Suspends on the common channel and parses each frame against the target MAC through BleRequest
 * until one answers the given request, then returns it. Frames with data that don't match are only
 * logged, while unparsed or non-answering command-only frames overwrite the caller's ref. A
 * matched frame that carries data also gets a little-endian ByteBuffer view in dataAll.
 */
package com.jalrovik.ble.helper.api

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.helper.bean.ReqData
import com.jalrovik.ble.helper.bean.ResData
import com.jalrovik.ble.helper.util.WriteHelper
import com.jalrovik.ble.helper.util.printHex
import com.jalrovik.ble.helper.util.toHex
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

/**
 * Reads frames from the common channel until one matches [reqData]; frames that
 * cannot be parsed or do not match are recorded in [lastParseError] or skipped.
 */
suspend fun awaitResponse(
    desMac: String,
    lastParseError: Ref.ObjectRef<ResData?>,
    reqData: ReqData,
    name: String?,
): ResData {
    var resData: ResData? = null
    while (resData == null) {
        // receive suspends until a frame arrives; the loop has no timeout of its own, so any time
        // limit must come from the caller's coroutine.
        val waitByteArray: ByteArray = WriteHelper.channelCommon.receive()
        val tmp = BleRequest.handleByteArray(waitByteArray, desMac)
        val tmpCmd = tmp.cmd
        if (tmpCmd == null) {
            lastParseError.element = tmp
            continue
        }
        val tmpData = tmp.data
        // A frame with a command but no payload can still answer the request if its command is the
        // expected one; it is then returned as is, without normalization or a dataAll buffer.
        if (tmpData == null) {
            if (BleRequest.isExpectedResponseCmd(tmpCmd, reqData)) {
                BleRequest.notifyReceiveResponse(reqData, tmp)
                resData = tmp
                continue
            }
            lastParseError.element = tmp
            continue
        }

        val isExpectedResponse = BleRequest.isExpectedResponse(tmp, reqData)
        if (!isExpectedResponse) {
            LogUtils.d(
                """
                    ---已忽略的蓝牙响应---
                    序号:${tmp.seq?.toHex()}
                    源角色:${tmp.srcRole?.toHex()}
                    目标角色:${tmp.dstRole?.toHex()}
                    命令:${tmp.cmd?.toHex()}
                    原始命令:${BleRequest.parseGenericOriginalCmd(tmp.data)?.toHex()}
                    名称:$name
                    数据:${tmp.data?.printHex()}
                """.trimIndent()
            )
            continue
        }

        BleRequest.notifyReceiveResponse(reqData, tmp)
        // notifyReceiveResponse runs before normalization, and the normalized result rather than
        // the raw frame is returned; if normalization leaves no data, it is returned without
        // dataAll.
        val matchedResponse = BleRequest.normalizeResponse(tmp, reqData)
        if (matchedResponse.data == null) {
            resData = matchedResponse
            continue
        }

        // The elvis continue only satisfies the type, since data was checked non-null just above;
        // little-endian order governs later multi-byte reads from dataAll.
        matchedResponse.dataAll = ByteBuffer.wrap(
            matchedResponse.data ?: continue
        ).also { it.order(ByteOrder.LITTLE_ENDIAN) }
        LogUtils.d(
            """
                        ---匹配的蓝牙响应---
                        序号:${matchedResponse.seq?.toHex()}
                        源角色:${matchedResponse.srcRole?.toHex()}
                        目标角色:${matchedResponse.dstRole?.toHex()}
                        命令:${matchedResponse.cmd?.toHex()}
                        原始命令:${BleRequest.parseGenericOriginalCmd(matchedResponse.data)?.toHex()}
                        名称:$name
                        数据:${matchedResponse.data?.printHex()}
                    """.trimIndent()
        )
        resData = matchedResponse
    }
    return resData
}
