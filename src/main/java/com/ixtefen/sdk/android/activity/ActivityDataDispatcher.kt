package com.ixtefen.sdk.android.activity

import android.app.Activity
import com.ixtefen.sdk.android.exts.key
import com.ixtefen.sdk.android.exts.whenDestroy

/**
 * Passes data to the one subscriber of each activity. A subscription ends when its activity is
 * destroyed. For use on the main thread.
 */
open class ActivityDataDispatcher<T> {

    private val subscribers = mutableMapOf<String, (T) -> Unit>()

    fun subscribe(activity: Activity, callback: (T) -> Unit) {
        val isNew = !subscribers.containsKey(activity.key)
        subscribers[activity.key] = callback
        if (isNew) {
            activity.whenDestroy { unsubscribe(it) }
        }
    }

    fun unsubscribe(activity: Activity) {
        subscribers.remove(activity.key)
    }

    /**
     * Data for an activity with no subscriber is dropped.
     */
    fun send(activity: Activity, data: T) {
        subscribers[activity.key]?.invoke(data)
    }

    fun isEmpty(): Boolean = subscribers.isEmpty()
}
