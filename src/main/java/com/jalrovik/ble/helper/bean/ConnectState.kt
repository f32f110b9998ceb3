/*
 * Lists the three connection states, each paired with a Chinese text label.
 */
package com.jalrovik.ble.helper.bean

enum class ConnectState(val label: String) {
    CONNECTING("连接中"),
    CONNECTED("已连接"),
    DISCONNECTED("未连接");
}
