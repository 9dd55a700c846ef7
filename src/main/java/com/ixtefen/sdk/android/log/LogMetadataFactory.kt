/*
 * Registry of builders keyed by the metadata class each one produces. create returns the output of
 * the first registered match, or null when no builder matches or the builder yields null.
 */
package com.ixtefen.sdk.android.log

import kotlin.reflect.KClass

internal object LogMetadataFactory {

    private val builders = mutableListOf<Builder<out LogMetadata>>()

    fun addBuilder(builder: Builder<out LogMetadata>) {
        builders.add(builder)
    }

    fun <T : LogMetadata> create(clazz: KClass<T>): T? {
        @Suppress("UNCHECKED_CAST")
        val builder = builders.find { it.dataClass() == clazz } as? Builder<T>
        return builder?.build()
    }

    interface Builder<T : LogMetadata> {
        fun dataClass(): KClass<T>
        fun build(): T?
    }
}
