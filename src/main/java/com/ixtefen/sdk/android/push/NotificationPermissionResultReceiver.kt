/*
 * Queues Runnables to run once the exact-alarm permission state-change broadcast arrives. The
 * companion holds one shared instance, which the first register call creates and registers. Later
 * calls only add their action to that instance's list. onReceive runs every queued action and
 * empties the list. unregister, handed to the activity's whenDestroy, drops the registration and
 * the shared instance, so the next register starts fresh.
 */
package com.ixtefen.sdk.android.push

import android.app.Activity
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.log.Logger

internal class NotificationPermissionResultReceiver : BroadcastReceiver() {
    companion object {
        private var receiver: NotificationPermissionResultReceiver? = null
        fun register(activity: Activity, action: Runnable) {
            // Only the first caller's activity registers the receiver, and only that activity is
            // later passed to unregister. Later activities just add actions to the queue.
            if (receiver == null) {
                receiver = NotificationPermissionResultReceiver()
                activity.registerReceiver(
                    receiver,
                    IntentFilter(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
                )
                activity.whenDestroy {
                    unregister(activity)
                }
            }
            // The action joins the queue whether the receiver was created just now or already
            // existed.
            receiver?.pendingActions?.add(action)
        }

        private fun unregister(activity: Activity) {
            receiver?.let {
                activity.unregisterReceiver(it)
                receiver = null
            }
        }
    }

    private val pendingActions = mutableListOf<Runnable>()
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            // Actions run in the order they were added, and the list is then cleared. So each
            // action runs once, on the first matching broadcast after it was queued.
            pendingActions.forEach { it.run() }
            pendingActions.clear()
        } else {
            Logger.e("Received unknown broadcast action in NotificationReceiver: ${intent.action}")
        }
    }
}
