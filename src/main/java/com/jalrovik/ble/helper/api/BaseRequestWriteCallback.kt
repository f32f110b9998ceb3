/*
 * Receives the outcome of a BLE characteristic write and reports it to a suspended caller through
 * finish, passing along the resumed flag and continuation it was built with. Success callbacks can
 * arrive once per packet, and only the last packet completes the request with true. Any failure
 * completes it with false after logging the device, service UUID, write UUID and payload length.
 */
package com.jalrovik.ble.helper.api

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.fastble.callback.BleWriteCallback
import com.jalrovik.ble.fastble.data.BleDevice
import com.jalrovik.ble.fastble.exception.BleException
import com.jalrovik.ble.helper.util.printHex
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

class BaseRequestWriteCallback(
    private val bleDevice: BleDevice,
    private val uuidWrite: String,
    private val resumed: AtomicBoolean,
    private val continuation: CancellableContinuation<Boolean>,
    private val uuidService: String,
    private val data: ByteArray,
) : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        LogUtils.i(
            """
                            ---蓝牙写入回调成功---
                            设备:${bleDevice.mac}
                            写入标识:$uuidWrite
                            当前:$current
                            总数:$total
                            本次写入:${justWrite?.printHex() ?: "空"}
                            """.trimIndent()
        )
        // A write may be sent in packets; with total 3, the calls for current 1 and 2 only log,
        // and current 3 finishes with true.
        if (current >= total) {
            BleRequest.baseRequestFinish(bleDevice, uuidWrite, resumed, continuation, true)
        }

    }

    override fun onWriteFailure(exception: BleException?) {
        LogUtils.e(
            """
                            ---蓝牙写入回调失败---
                            设备:${bleDevice.mac}
                            服务标识:${uuidService}
                            写入标识:$uuidWrite
                            长度:${data.size}
                            异常:$exception
                            """.trimIndent()
        )
        // The failure result is false, and the exception is only logged, not handed on.
        BleRequest.baseRequestFinish(bleDevice, uuidWrite, resumed, continuation, false)
    }
}
