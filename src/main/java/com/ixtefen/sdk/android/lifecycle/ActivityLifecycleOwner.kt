/*
 * Lifecycle owner backed by a LifecycleRegistry that starts in a given state and exposes the
 * registry itself, so callers can push events into it.
 */
package com.ixtefen.sdk.android.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ActivityLifecycleOwner(initialState: Lifecycle.State) : LifecycleOwner {
    private val lifecycleRegistry: LifecycleRegistry by lazy {
        LifecycleRegistry(this)
    }

    init {
        // Walking up to RESUMED before DESTROYED leaves the registry at DESTROYED, the state its
        // observers will then see.
        if (initialState == Lifecycle.State.DESTROYED) {
        // LifecycleRegistry don't support move from INITIALIZED to DESTROYED directly
            arrayOf(
                Lifecycle.State.CREATED,
                Lifecycle.State.STARTED,
                Lifecycle.State.RESUMED,
                Lifecycle.State.DESTROYED,
            ).forEach { lifecycleRegistry.currentState = it }
        } else {
            lifecycleRegistry.currentState = initialState
        }
    }

    override val lifecycle: LifecycleRegistry
        get() = lifecycleRegistry
}
