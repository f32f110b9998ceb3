package com.jalrovik.ble.helper.bean

/**
 * BLE 请求结果类型，通过 `when` 表达式穷举处理三种情况，编译器保证完整性。
 */
public sealed interface BleRequestResult<out T> {
    /** 请求成功，包含应用层数据 */
    public data class Success<T>(val data: T) : BleRequestResult<T>
    /** 设备返回 NACK，携带完整错误信息 */
    public data class Nack(val error: BleNackError) : BleRequestResult<Nothing>
    /** 传输层失败（超时/断连/写入失败/帧格式错误） */
    public data class Failure(val error: BleTransportError) : BleRequestResult<Nothing>
}
