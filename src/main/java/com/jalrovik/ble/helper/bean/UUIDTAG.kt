/*
 * Channel kinds used to tag a UUIDData, each carrying a display label in msg.
 */
package com.jalrovik.ble.helper.bean

enum class UUIDTAG(val msg: String) {
    OTA("OTA通道"),
    OTA_DATA("OTA数据通道"),
    BATTERY("电池通道"),
    IMPEDANCE("阻抗通道"),
    EVENT_LOG("事件日志通道"),
    WRITE_IPG("数据传输通道--IPG");
}
