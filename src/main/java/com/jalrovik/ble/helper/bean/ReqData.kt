/*
 * Describes one outgoing request with its command and payload. The two callbacks are marked
 * transient, so Java serialization skips them and a deserialized copy carries none.
 */
package com.jalrovik.ble.helper.bean

import com.jalrovik.ble.helper.Ble
import com.jalrovik.ble.helper.data.GlobalData
import java.io.Serializable

/**
 * Defaults are evaluated when the constructor runs: the write UUID and target device come from the
 * global state at that moment, and responseCmds becomes listOf(cmd), so cmd 5 gives [5].
 */
data class ReqData(
    var name: String,
    var cmd: Int,
    var data: ByteArray,
    var uuidData: UUIDData = GlobalData.getUUIDDataWrite(),
    var desMac: DeviceInfo = Ble.currentBleDevice,
    var needEncrypt: Boolean = false,
    var isSecurityCmd: Boolean = false,
    var responseCmds: List<Int> = listOf(cmd),
    var ackCmd: Int? = null,
    var nackCmd: Int? = null,
    var stripStatus: Boolean = false
) : Serializable {

    // Optional callback receiving the built frames; not serialized.
    @Transient
    var onBuildFrames: ((Array<ByteArray>) -> Unit)? = null

    // Optional callback receiving the response data; not serialized.
    @Transient
    var onReceiveResponse: ((ResData) -> Unit)? = null
}
