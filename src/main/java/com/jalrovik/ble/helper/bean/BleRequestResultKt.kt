/*
 * Turns failure results into readable English text. protocolDescription maps a NACK errorCode to a
 * fixed message. The codes are grouped by their high byte: 0x01 protocol, 0x02 authentication,
 * 0x03 stimulation parameters, 0x04 device system and 0x05 firmware upgrade. Any other code gives
 * a generic unknown message. toDiagnosticMessage gives one message for each BleTransportError
 * subtype, adding the cause message or the reason where the subtype carries one.
 */
@file:JvmName("BleRequestResultKt")

package com.jalrovik.ble.helper.bean

// ═══════════════════════════════════════════════════════════════════════════
// 诊断工具
// ═══════════════════════════════════════════════════════════════════════════

/** 将 NACK 误码转为可读描述 */
public fun BleNackError.protocolDescription(): String = when (errorCode) {
    // 协议层
    0x0101 -> "CRC check failed"
    0x0102 -> "Frame sequence number discontinuity"
    0x0103 -> "Frame length error"
    0x0104 -> "Protocol version mismatch"
    0x0105 -> "Undefined command"
    0x0106 -> "MTU exceeded or command too frequent"
    0x0107 -> "Response timeout"
    0x0108 -> "Encryption mode violation"
    // 认证层
    0x0201 -> "Authentication failed"
    0x0202 -> "Session expired"
    0x0203 -> "Host not registered"
    0x0204 -> "Key confirmation failed"
    0x0205 -> "Authentication locked"
    0x0206 -> "Registration rejected"
    0x0207 -> "Storage full"
    // 刺激参数
    0x0301 -> "Frequency out of range"
    0x0302 -> "Pulse width out of range"
    0x0303 -> "Amplitude out of range"
    0x0304 -> "Electrode configuration invalid"
    0x0305 -> "Charge density exceeded"
    0x0306 -> "Parameter combination incompatible"
    0x0307 -> "Ramp time invalid"
    0x0308 -> "Reserved field not zero"
    // 设备系统
    0x0401 -> "ENS battery insufficient"
    0x0402 -> "Electrode impedance abnormal"
    0x0403 -> "Device temperature too high"
    0x0404 -> "Stimulation output overcurrent"
    0x0405 -> "Storage space insufficient"
    0x0406 -> "RTC read/write failed"
    // 0x0410 stands apart from the 0x0401–0x0406 run, so codes 0x0407 to 0x040F fall through to
    // the unknown branch.
    0x0410 -> "Extension cable connection error"
    // 固件升级
    0x0501 -> "Firmware package checksum failed"
    0x0502 -> "Firmware version incompatible"
    // Matching is on exact values only, so for example 0x0504 matches no branch and returns
    // "Unknown NACK error".
    0x0503 -> "Firmware upgrade transfer interrupted"
    else -> "Unknown NACK error"
}

/** 将传输错误转为可读描述 */
public fun BleTransportError.toDiagnosticMessage(): String = when (this) {
    is BleTransportError.Timeout -> "Request timeout"
    is BleTransportError.Disconnected -> "Device disconnected"
    is BleTransportError.WriteFailed -> "Write failed: ${cause?.message ?: "unknown"}"
    is BleTransportError.InvalidFrame -> "Invalid frame: $reason"
}
