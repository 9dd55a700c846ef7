/*
 * Keeps one lifecycle owner per live activity that does not implement LifecycleOwner, in a
 * concurrent map keyed by class name and hash code. getLifecycleOwner creates and caches the owner
 * and hooks a LifecycleCallback onto it through ActivityLifecycleCompat, so later activity
 * callbacks drive its registry. The monitor's own callbacks send ON_CREATE to an owner that is
 * still INITIALIZED and drop the map entry on destroy.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.ixtefen.sdk.android.exts.noOpDelegate
import java.util.concurrent.ConcurrentHashMap

object ActivityLifecycleMonitor : Application.ActivityLifecycleCallbacks {
    private val owners = ConcurrentHashMap<String, ActivityLifecycleOwner>()
    private val delegate: Application.ActivityLifecycleCallbacks = noOpDelegate()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val lifecycleOwner = getLifecycleOwner(activity)
        // Only an owner still at INITIALIZED is moved to CREATED, so an owner that has already
        // received ON_CREATE is not sent it twice.
        val owner = (lifecycleOwner as? ActivityLifecycleOwner)?.takeIf {
            it.lifecycle.currentState == Lifecycle.State.INITIALIZED
        }
        owner?.lifecycle?.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onActivityDestroyed(activity: Activity) {
        owners.remove("${activity::class.qualifiedName ?: ""}:${activity.hashCode()}")
    }

    fun getLifecycleOwner(activity: Activity): LifecycleOwner {
        if (activity is LifecycleOwner) {
            return activity
        }
        var owner = owners["${activity::class.qualifiedName ?: ""}:${activity.hashCode()}"]
        if (owner == null) {
            // An activity that is already finishing or destroyed gets a fresh owner in the
            // DESTROYED state that is neither cached nor observed, so each such call returns a new
            // instance.
            owner = if (activity.isDestroyed || activity.isFinishing) {
                DestroyedActivityLifecycleOwner()
            } else {
                InitializedActivityLifecycleOwner().also { lifecycleOwner ->
                    owners["${activity::class.qualifiedName ?: ""}:${activity.hashCode()}"] =
                        lifecycleOwner
                    ActivityLifecycleCompat.observeActivityLifecycle(
                        activity,
                        LifecycleCallback(lifecycleOwner.lifecycle)
                    )
                }
            }
        }
        return owner
    }

    override fun onActivityPaused(activity: Activity) {
        delegate.onActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        delegate.onActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        delegate.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        delegate.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        delegate.onActivityStopped(activity)
    }
}
