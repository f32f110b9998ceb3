/*
 * Base for decoded records, holding the ByteBuffer that each BaseProperty delegate on a subclass
 * reads from.
 */
package com.jalrovik.ble.helper.convert

import java.io.Serializable
import java.nio.ByteBuffer

abstract class BaseBtData(open var buffer: ByteBuffer) : Serializable
