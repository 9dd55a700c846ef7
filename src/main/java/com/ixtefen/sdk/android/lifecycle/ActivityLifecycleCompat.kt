/*
 * Bridges activity lifecycle callbacks for a single activity. observeActivityLifecycle wraps an
 * observer in a filter keyed on the activity's class name and hash code and registers it on the
 * activity itself on Android 10 and above, or on the application otherwise. It returns the wrapper
 * as the handle for unregistering. The wrapper forwards only callbacks whose activity yields the
 * same key, and it detaches itself after forwarding onActivityDestroyed, so callers need not
 * unregister by hand.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK

object ActivityLifecycleCompat {

    /**
     * Listen an instance of activity lifecycle callback.
     * @param activity instance of activity.
     * @param observer observer listen activity lifecycle event.
     * @return an instance of [ActivityLifecycleRegister] to unregister.
     */
    fun observeActivityLifecycle(
        activity: Activity,
        observer: Application.ActivityLifecycleCallbacks
    ): ActivityLifecycleRegister {
        // The key is the qualified class name, a colon and the hash code, e.g.
        // "com.example.MainActivity:12345"; a class without a qualified name, such as an anonymous
        // or local class, gives an empty prefix.
        val key = "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}"
        // The unregister lambda mirrors the registration branch below, so removal targets the same
        // object the wrapper was added to.
        val wrapper = ActivityLifecycleCallbackWrapper(key, observer) {
            if (BuildEnv.Version.isAndroid10orAbove()) {
                activity.unregisterActivityLifecycleCallbacks(it)
            } else {
                MSDK.application.unregisterActivityLifecycleCallbacks(it)
            }
        }
        // Per-activity registration needs API 29; older versions register on the application,
        // which reports every activity, so the key check in the wrapper does the filtering.
        if (BuildEnv.Version.isAndroid10orAbove()) {
            activity.registerActivityLifecycleCallbacks(wrapper)
        } else {
            MSDK.application.registerActivityLifecycleCallbacks(wrapper)
        }
        return wrapper
    }

    // release once activity became destroyed event triggered.
    private class ActivityLifecycleCallbackWrapper(
        private val key: String,
        private val observer: Application.ActivityLifecycleCallbacks,
        private var unregisterAction: ((ActivityLifecycleCallbackWrapper) -> Unit)?,
    ) : Application.ActivityLifecycleCallbacks, ActivityLifecycleRegister {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (key == "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}") {
                observer.onActivityCreated(activity, savedInstanceState)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            if (key == "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}") {
                observer.onActivityStarted(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            if (key == "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}") {
                observer.onActivityResumed(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (key == "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}") {
                observer.onActivityPaused(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (key == "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}") {
                observer.onActivityStopped(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            if (key == "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}") {
                observer.onActivitySaveInstanceState(activity, outState)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (key == "${activity::class.qualifiedName ?: ""}:${activity.hashCode()}") {
                observer.onActivityDestroyed(activity)
                // Unregisters right after forwarding the destroy event, so the observer sees
                // onActivityDestroyed and nothing after it.
                unregister()
            }
        }

        /**
         * Runs the stored action at most once: it is cleared after the first call, so repeated
         * unregister calls, including the one from onActivityDestroyed, do nothing.
         */
        override fun unregister() {
            unregisterAction?.apply {
                invoke(this@ActivityLifecycleCallbackWrapper)
                unregisterAction = null
            }
        }
    }

    /**
     * Interface presents api that needed being implements.
     */
    interface ActivityLifecycleRegister {
        /**
         * Entry for unregister the instance of [Application.ActivityLifecycleCallbacks].
         */
        fun unregister()
    }
}
