/*
 * Tracks the current lifecycle state of each activity once this object is registered as activity
 * lifecycle callbacks, keying each activity by class name and hash code. Pausing moves an activity
 * back to STARTED, and stopping moves it to CREATED. Destruction removes the entry.
 * Save-instance-state is forwarded to a no-op delegate.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Bundle

import androidx.lifecycle.Lifecycle

import com.ixtefen.sdk.android.exts.noOpDelegate

/**
 * Container of activity lifecycle states.
 */
object ActivityLifecycleStateMonitor : ActivityLifecycleCallbacks {
    /**
     * Keys have the form "<qualified class name>:<hashCode>", with an empty name for classes that
     * have no qualified name.
     */
    private val states: MutableMap<String, Lifecycle.State> = mutableMapOf()
    private val delegate: ActivityLifecycleCallbacks = noOpDelegate()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        setState(activity, Lifecycle.State.CREATED)
    }

    override fun onActivityStarted(activity: Activity) {
        setState(activity, Lifecycle.State.STARTED)
    }

    override fun onActivityResumed(activity: Activity) {
        setState(activity, Lifecycle.State.RESUMED)
    }

    override fun onActivityPaused(activity: Activity) {
        setState(activity, Lifecycle.State.STARTED)
    }

    override fun onActivityStopped(activity: Activity) {
        setState(activity, Lifecycle.State.CREATED)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        delegate.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        states.remove("${(activity::class.qualifiedName ?: "")}:${activity.hashCode()}")
    }

    fun setState(activity: Activity, state: Lifecycle.State) {
        states["${(activity::class.qualifiedName ?: "")}:${activity.hashCode()}"] = state
    }

    /**
     * With no entry, an activity that is neither destroyed nor finishing reports INITIALIZED, such
     * as one created before registration. Any other activity, including one removed on destroy,
     * reports DESTROYED.
     */
    fun getState(activity: Activity): Lifecycle.State = states["${(activity::class.qualifiedName ?: "")}:${activity.hashCode()}"]
        ?: if (!activity.isDestroyed && !activity.isFinishing) {
            Lifecycle.State.INITIALIZED
        } else {
            Lifecycle.State.DESTROYED
        }
}
