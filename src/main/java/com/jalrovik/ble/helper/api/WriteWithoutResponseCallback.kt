/*
 * Receives the outcome of a write without response on one characteristic and logs the device,
 * characteristic and bytes involved. It hands the result to finishWriteWithoutResponse together
 * with the shared resumed flag and continuation, so resuming the suspended writer is left to that
 * function.
 */
package com.jalrovik.ble.helper.api

import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.fastble.callback.BleWriteCallback
import com.jalrovik.ble.fastble.data.BleDevice
import com.jalrovik.ble.fastble.exception.BleException
import com.jalrovik.ble.helper.util.printHex
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean

internal class WriteWithoutResponseCallback(
    private val bleDevice: BleDevice,
    private val uuidWrite: String,
    private val resumed: AtomicBoolean,
    private val continuation: CancellableContinuation<Boolean>,
    private val uuidService: String,
    private val data: ByteArray
) : BleWriteCallback() {
    /**
     * Every success callback, whatever its current and total counts, is passed on as true; the
     * justWrite bytes are only logged.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        LogUtils.i(
            """
                            ---蓝牙无响应写入回调成功---
                            设备:${bleDevice.mac}
                            写入标识:$uuidWrite
                            当前:$current
                            总数:$total
                            本次写入:${justWrite?.printHex() ?: "空"}
                            """.trimIndent()
        )
        BleRequest.writeWithoutResponseFinish(bleDevice, uuidWrite, resumed, continuation, true)
    }

    /**
     * Failure passes false; the exception is only logged, and data is used here only for its
     * length in that log.
     */
    override fun onWriteFailure(exception: BleException?) {
        LogUtils.e(
            """
                            ---蓝牙无响应写入回调失败---
                            设备:${bleDevice.mac}
                            服务标识:$uuidService
                            写入标识:$uuidWrite
                            长度:${data.size}
                            异常:$exception
                            """.trimIndent()
        )
        BleRequest.writeWithoutResponseFinish(bleDevice, uuidWrite, resumed, continuation, false)
    }
}
