/*
 * Serializable event carrying a device MAC address and an integer status.
 */
package com.jalrovik.ble.helper.event

import java.io.Serializable

data class DisConnectEvent(var mac:String?,var statues:Int):Serializable
