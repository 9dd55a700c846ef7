package com.ixtefen.sdk.android.component

import com.ixtefen.sdk.android.MSDK
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.sequences.Sequence

object PlatformComponentManager {
    /**
     * Keyed by class name, so separate instances of one class share one initialized flag.
     */
    private val platformInitialStates = ConcurrentHashMap<String, Boolean>()

    /**
     * Synchronized so concurrent lookups cannot run initializePlatform twice for one class.
     */
    @Synchronized
    private fun <T : PlatformComponent> T.initializePlatformIfNeeded() {
        val key = javaClass.name
        if (platformInitialStates[key] != true) {
            initializePlatform(MSDK.application)
            // Set only after initializePlatform returns; if it throws, the next lookup tries
            // again.
            platformInitialStates[key] = true
        }
    }

    /**
     * Retrieves components based on the provided platform type.
     *
     * @param platformType The platform type for which components are to be retrieved.
     * @param componentClass The desired component type to filter.
     * @return A sequence containing the filtered components based on the platform type and component type.
     */
    fun <T : PlatformComponent> getComponents(platformType: Int, componentClass: KClass<T>): Sequence<T> {
        return ComponentLoader.getComponents(componentClass)
            .filter { it.match(platformType) }
            .onEach { it.initializePlatformIfNeeded() }
    }

    fun <T : PlatformComponent> getComponents(componentClass: KClass<T>): Sequence<T> {
        return ComponentLoader.getComponents(componentClass)
            .onEach { it.initializePlatformIfNeeded() }
    }
}
