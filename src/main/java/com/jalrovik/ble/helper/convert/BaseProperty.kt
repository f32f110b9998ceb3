/*
 * Read-only delegate base: getValue records the owning record, then returns result, which
 * subclasses compute from thisRef.buffer.
 */
package com.jalrovik.ble.helper.convert

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class BaseProperty<V> : ReadOnlyProperty<BaseBtData, V> {
    protected lateinit var thisRef: BaseBtData
    abstract val result: V
    override fun getValue(thisRef: BaseBtData, property: KProperty<*>): V {
        // This must come before result, because lazy results read thisRef on first access and then
        // stay cached.
        this.thisRef = thisRef
        return result
    }
}
