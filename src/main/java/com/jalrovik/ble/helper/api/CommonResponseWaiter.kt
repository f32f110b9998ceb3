/*
 * Suspends on the shared common channel until a frame with the requested command arrives, dropping
 * every other frame without logging or recording an error. A payload, when present, is exposed as
 * a little-endian ByteBuffer in dataAll; otherwise the frame is returned with dataAll unset.
 */
package com.jalrovik.ble.helper.api

import com.jalrovik.ble.helper.bean.ResData
import com.jalrovik.ble.helper.util.WriteHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal suspend fun BleRequest.waitCommonResponse(desMac: String, cmd: Int): ResData {
    var resData: ResData? = null
    while (resData == null) {
        val waitByteArray: ByteArray = WriteHelper.channelCommon.receive()
        val tmp = handleByteArray(waitByteArray, desMac)
        if (tmp.cmd == cmd) {
            val payload = tmp.data
            if (payload == null) {
                resData = tmp
                continue
            }
            tmp.dataAll =
                ByteBuffer.wrap(payload)
                    .order(ByteOrder.LITTLE_ENDIAN)
            resData = tmp
        }
    }
    return resData
}
