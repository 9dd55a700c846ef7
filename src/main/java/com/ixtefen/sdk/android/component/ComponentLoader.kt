package com.ixtefen.sdk.android.component

import java.util.ServiceLoader
import kotlin.reflect.KClass
import kotlin.sequences.Sequence

object ComponentLoader {

    /**
     * Load component using ServiceLoader.
     *
     * @param component The desired type of component to load.
     * @return A sequence containing the loaded components.
     */
    fun <T : Any> getComponents(component: KClass<T>): Sequence<T> {
        // Falls back to this object's loader, then the system loader, when the component class
        // reports no loader.
        val classLoader = component.java.classLoader
            ?: ComponentLoader::class.java.classLoader
            ?: ClassLoader.getSystemClassLoader()

        // Each call builds a new loader, so every iteration makes new provider instances.
        return ServiceLoader.load(component.java, classLoader)
            .asSequence()
    }
}
