/*
 * Extension helpers that resolve an Activity's LifecycleOwner through ActivityLifecycleMonitor and
 * expose its Lifecycle and coroutine scope; an activity that already implements LifecycleOwner is
 * returned as is, others get an owner tracked by the monitor.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

fun Activity.getLifecycleScope(): CoroutineScope {
    return getLifecycleOwner().lifecycleScope
}

fun Activity.getLifecycle(): Lifecycle {
    return getLifecycleOwner().lifecycle
}

fun Activity.getLifecycleOwner(): LifecycleOwner {
    return ActivityLifecycleMonitor.getLifecycleOwner(this)
}

/**
 * Property form of [getLifecycleScope].
 */
val Activity.lifecycleScope: CoroutineScope
    @JvmName("lifecycleScope") get() = getLifecycleScope()
