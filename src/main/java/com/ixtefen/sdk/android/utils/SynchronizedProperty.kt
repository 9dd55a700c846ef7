package com.ixtefen.sdk.android.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A delegate that synchronizes on the specified [lock].
 *
 * This delegate is useful for creating thread-safe properties.
 *
 * @param lock The object to synchronize on.
 * @param defaultValue The initial value of the property.
 */
class SynchronizedProperty<T>(private val lock: Any, defaultValue: T) :
    ReadWriteProperty<Any?, T> {
    private var synchronizedValue: T = defaultValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(lock) { synchronizedValue }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(lock) { synchronizedValue = value }
    }
}

fun <T> Any.synchronizedProperty(defaultValue: T) =
    SynchronizedProperty(this, defaultValue)
