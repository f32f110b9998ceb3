package com.jalrovik.ble.helper.bean

/**
 * 传输层错误。与 [BleNackError] 正交——一个表示设备拒绝，一个表示通信故障。
 */
public sealed interface BleTransportError {
    /** 请求超时，未收到响应 */
    public data object Timeout : BleTransportError
    /** 设备已断开连接，请求被中止 */
    public data object Disconnected : BleTransportError
    /** 写入失败，携带底层异常信息 */
    public data class WriteFailed(val cause: Throwable?) : BleTransportError
    /** 接收到的帧格式不合法 */
    public data class InvalidFrame(val reason: String) : BleTransportError
}
