/*
 * Translates each activity lifecycle callback into the matching Lifecycle event on the given
 * registry, so the registry follows the activity it is registered for. Save-instance-state has no
 * Lifecycle event and is handed to the delegate instead.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.ixtefen.sdk.android.exts.noOpDelegate

open class LifecycleCallback(
    private val lifecycleRegistry: LifecycleRegistry,
) : Application.ActivityLifecycleCallbacks {

    private val delegate: Application.ActivityLifecycleCallbacks = noOpDelegate()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onActivityStarted(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onActivityResumed(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    /**
     * ON_PAUSE moves the registry from RESUMED down to STARTED, and ON_STOP below moves it from
     * STARTED to CREATED.
     */
    override fun onActivityPaused(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onActivityStopped(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    /**
     * ON_DESTROY moves the registry to DESTROYED; the Compat wrapper then unregisters this
     * callback.
     */
    override fun onActivityDestroyed(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        delegate.onActivitySaveInstanceState(activity, outState)
    }
}
