package com.jalrovik.ble.helper.bean

import java.io.Serializable

/**
 * 安全模块接口命令配置类
 */
data class SecurityApiConfig(
    /** 请求设备注册 */
    val reqRegisterCmd: Int,
    /** 发送设备注册 */
    val registerCmd: Int,
    /** 请求设备认证 */
    val reqAuthCmd: Int,
    /** 发送设备认证 */
    val authCmd: Int,
    /** 同步密钥 */
    val sessionKeyCmd: Int,
    /** 设备角色，默认 5 */
    val deviceRole: Byte = 5.toByte(),
    /** 保留位 */
    val reservedPayload: ByteArray = byteArrayOf(0x00)
) : Serializable
