/*
 * Holds the details a device returns with a NACK: the rejected command, the error code, extra
 * parameter bytes, a timestamp in seconds and the frame sequence. A data class would compare the
 * ByteArray by reference, so equals and hashCode are written by hand.
 */
package com.jalrovik.ble.helper.bean

/**
 * NACK 错误信息。设备返回 NACK 响应时，此类包含完整的错误详情用于诊断。
 *
 * @property originalCommand 原始命令码
 * @property errorCode 误码
 * @property errorParameter 错误参数，出错时可能携带额外诊断信息
 * @property timestampSeconds 时间戳（秒）
 * @property sequence NACK 响应帧序列
 */
public data class BleNackError(
    public val originalCommand: Int,
    public val errorCode: Int,
    public val errorParameter: ByteArray,
    public val timestampSeconds: Long,
    public val sequence: Int
) {
    // 按数组内容比较 errorParameter
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleNackError) return false
        return originalCommand == other.originalCommand &&
            errorCode == other.errorCode &&
            errorParameter.contentEquals(other.errorParameter) &&
            timestampSeconds == other.timestampSeconds &&
            sequence == other.sequence
    }

    override fun hashCode(): Int {
        var result = originalCommand
        result = 31 * result + errorCode
        // contentHashCode keeps the hash consistent with equals, which matches parameters by their
        // bytes rather than by array identity.
        result = 31 * result + errorParameter.contentHashCode()
        result = 31 * result + timestampSeconds.hashCode()
        result = 31 * result + sequence
        return result
    }
}
