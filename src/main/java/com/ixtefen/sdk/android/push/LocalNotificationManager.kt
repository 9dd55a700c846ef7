package com.ixtefen.sdk.android.push

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresPermission
import androidx.core.app.AlarmManagerCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.notificationManager
import com.ixtefen.sdk.android.exts.requestForPermissions
import com.ixtefen.sdk.android.exts.startActivitySafely
import com.ixtefen.sdk.android.exts.toIntOrElse
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.permission.PermissionUtils
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.ixtefen.sdk.android.utils.MetaDataProvider
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Manager for all the [MessageNotification]
 */
class LocalNotificationManager(private val activity: Activity) {

    /**
     * Both are nullable; scheduling fails early when the alarm service is null.
     */
    private val notificationManager: NotificationManager? by lazy { MSDK.application.notificationManager }
    private val alarmManager: AlarmManager? by lazy {
        MSDK.application.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    }

    /**
     * Cancel all scheduled push notifications with [id]
     */
    fun cancelLocalNotification(id: Int) {
        // The PendingIntent is rebuilt from the stored notification so the alarm can be matched
        // and cancelled. A displayed notification with this id is cancelled even if it was never
        // tracked.
        pendingNotifications[id]?.let {
            val pendingIntent = LocalNotificationReceiver.createPendingIntent(it)
            pendingIntent.cancel()
            alarmManager?.cancel(pendingIntent)
        }
        pendingNotifications.remove(id)
        notificationManager?.cancel(id)
    }

    /**
     * Cancel all scheduled push notifications.
     */
    fun cancelAllLocalNotifications() {
        pendingNotifications.forEach { (_, notification) ->
            val pendingIntent = LocalNotificationReceiver.createPendingIntent(notification)
            pendingIntent.cancel()
            alarmManager?.cancel(pendingIntent)
        }
        pendingNotifications.clear()
        // This removes every notification the app has posted, not only the ones tracked here.
        notificationManager?.cancelAll()
    }

    /**
     * Schedule a push notification.
     *
     * @param info The content of the [MessageNotification]
     * @param timestampInSecond The timestamp when the notification will be appeared
     * @param strategy The strategy to be followed for scheduling this push notification.
     * @param callback Called when the push notification has been scheduled.
     */
    @RequiresPermission(android.Manifest.permission.SCHEDULE_EXACT_ALARM)
    fun scheduleLocalNotification(
        info: MessageNotification,
        timestampInSecond: Long,
        strategy: LocalNotificationStrategy,
        callback: Callback<String>
    ) {
        // Step 1: Validation
        if (timestampInSecond <= System.currentTimeMillis() / 1000) {
            // A timestamp equal to the current second is also rejected.
            Logger.i("Invalid timestamp")
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS withCauseMessage "the timestamp must be greater than current time"))
            return
        }
        // This check is what makes the alarmManager!! calls further down hold.
        if (alarmManager == null) {
            callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "Alarm Service is not available"))
            return
        }

        // Step 2: Schedule the notification
        val millis = TimeUnit.SECONDS.toMillis(timestampInSecond)
        // The notification is tracked as pending before any permission check, so
        // cancelLocalNotification can find it by id even if it is never scheduled.
        val pendingIntent = createNotificationIntent(info)

        when {
            isNotificationPermissionGranted() -> callback.onResult(
                scheduleExactNotification(millis, pendingIntent, strategy)
            )

            // Request notification permission and then schedule exact notification or inexact notification.
            strategy.requestNotificationPermissionIfNotGranted -> requestNotificationPermission { result ->
                // Once granted, the callback gets the scheduling result.
                callback.onResult(
                    if (result is Result.Success) scheduleExactNotification(millis, pendingIntent, strategy) else result
                )
            }

            else -> callback.onResult(Result.Failure(CommonError.USER_DENIED_REQUEST withCauseMessage "Notification permission not granted"))
        }
    }

    /**
     * Create the notification intent for [notification], replacing any pending notification with the same id.
     */
    private fun createNotificationIntent(notification: MessageNotification): PendingIntent {
        // The entry previously held under this id, if any, has its alarm and displayed
        // notification cancelled before the new intent is created and tracked.
        pendingNotifications[notification.id]?.let {
            cancelLocalNotification(it.id)
        }
        val pendingIntent = LocalNotificationReceiver.createPendingIntent(notification)
        pendingNotifications.put(notification.id, notification)
        return pendingIntent
    }

    /**
     * Schedule exact notification
     */
    @RequiresPermission(android.Manifest.permission.SCHEDULE_EXACT_ALARM)
    private fun scheduleExactNotification(
        timestamp: Long,
        notificationIntent: PendingIntent,
        strategy: LocalNotificationStrategy
    ): Result<String> {
        // timestamp is epoch milliseconds, matching the wall-clock RTC_WAKEUP alarms below.
        Logger.d("$TAG Alarm ${System.currentTimeMillis()} $timestamp")
        return when {
            isExactNotificationAllowed() -> {
                AlarmManagerCompat.setExact(alarmManager!!, AlarmManager.RTC_WAKEUP, timestamp, notificationIntent)
                Result.SUCCESS
            }

            // Do not provide permission guide when current device doesn't support canScheduleExactAlarms
            strategy.requestExactSchedulingPermissionIfNotGranted && BuildEnv.Version.isAndroid12orAbove() -> {
                registerPermissionListener(timestamp, notificationIntent)
                requestPermission()
                Result.SUCCESS
            }

            // If exact scheduling permission is not granted but allow inexact notification.
            strategy.fallbackToInExactMode -> {
                // An inexact alarm may be delivered later than timestamp.
                alarmManager!!.set(AlarmManager.RTC_WAKEUP, timestamp, notificationIntent)
                Result.SUCCESS
            }

            // Can not schedule notification
            else -> Result.Failure(CommonError.UNSUPPORTED_OPERATION withCauseMessage "cannot schedule current notification")
        }
    }

    /**
     * Request exact notification permission.
     *
     * SCHEDULE_EXACT_ALARM cannot be requested with the runtime permission dialog,
     * so the system settings screen is opened instead.
     */
    private fun requestPermission() {
        // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from Android 12. Below that no screen
        // opens, and registered receivers get no result from here.
        if (BuildEnv.Version.isAndroid12orAbove()) {
            activity.startActivitySafely(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            )
        }
    }

    /**
     * Show permission guide to let the user grant exact notification permission.
     * Once the permission is granted, the app will automatically schedule the exact notification for [timestamp].
     */
    @RequiresPermission(android.Manifest.permission.SCHEDULE_EXACT_ALARM)
    private fun registerPermissionListener(
        timestamp: Long,
        notificationIntent: PendingIntent
    ) {
        NotificationPermissionResultReceiver.register(activity) {
            // The alarm is skipped if the time has already passed by the time the permission
            // result arrives.
            if (alarmManager!!.canScheduleExactAlarms() && System.currentTimeMillis() <= timestamp) {
                alarmManager!!.setExact(AlarmManager.RTC_WAKEUP, timestamp, notificationIntent)
            }
        }
    }

    /**
     * Request system permission to allow user to schedule an exact local notification.
     */
    fun requestExactLocalNotificationPermission(callback: Callback<String>) {
        // Registered before the settings screen opens, so the result can be observed when the user
        // returns. With a null alarm service the result is a failure.
        NotificationPermissionResultReceiver.register(activity) {
            val hasPermission = alarmManager?.canScheduleExactAlarms() ?: false
            val result =
                if (hasPermission) Result.SUCCESS
                else Result.Failure(CommonError.USER_DENIED_REQUEST withCauseMessage "Permission denied")
            callback.onResult(result)
        }
        requestPermission()
    }

    /**
     * Launches {android.settings.APPLICATION_DETAILS_SETTINGS} in system settings to let the user manually grant/revoke specific permissions
     * for the current application.
     */
    fun openSystemSettings() {
        activity.startActivitySafely(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", MSDK.application.packageName, null)
            )
        )
    }

    /**
     * Request notification permission
     */
    fun requestNotificationPermission(callback: Callback<String>) {
        if (BuildEnv.Version.isAndroid13orAbove()) {
            activity.requestForPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            ) { result -> // check permission result is granted
                if (result.isNotEmpty() && result.any { !it.isGranted }) {
                    callback.onResult(Result.Failure(CommonError.USER_DENIED_REQUEST withCauseMessage "Permission denied"))
                } else {
                    callback.onResult(Result.SUCCESS)
                }
            }
        } else {
            // Below Android 13, POST_NOTIFICATIONS is not a runtime permission.
            callback.onResult(Result.SUCCESS)
        }
    }

    /**
     * Check if the current device has a valid AlarmService
     */
    fun isAlarmServiceAvailable(): Boolean {
        return alarmManager != null
    }

    /**
     * Check if the current application has POST_NOTIFICATION permission.
     */
    fun isNotificationPermissionGranted(): Boolean {
        return if (BuildEnv.Version.isAndroid13orAbove()) {
            PermissionUtils.checkPermissionGranted(activity, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            true
        }
    }

    /**
     * Check if the current device can schedule exact notification.
     */
    @TargetApi(Build.VERSION_CODES.S)
    fun isExactNotificationAllowed(): Boolean {
        if (BuildEnv.Version.isAndroid12orAbove()) {
            return (alarmManager?.canScheduleExactAlarms() ?: false)
        } else {
            // Before Android 12, exact alarms are allowed by default
            return true
        }
    }

    /**
     * Contains the options which a request to schedule a new local notification must include.
     */
    class LocalNotificationStrategy private constructor(
        val requestNotificationPermissionIfNotGranted: Boolean,
        val requestExactSchedulingPermissionIfNotGranted: Boolean,
        val fallbackToInExactMode: Boolean,
    ) {
        /**
         * All flags default to false. In that case scheduling succeeds only when both permissions
         * are already granted.
         */
        class Builder {
            private var requestNotificationPermission: Boolean = false
            private var requestExactSchedulingPermission: Boolean = false
            private var fallbackToInExactMode: Boolean = false

            fun requestNotificationPermission(request: Boolean): Builder {
                requestNotificationPermission = request
                return this
            }

            fun requestExactSchedulingPermission(request: Boolean): Builder {
                requestExactSchedulingPermission = request
                return this
            }

            fun fallbackToInexactMode(fallbackToInExactMode: Boolean): Builder {
                this.fallbackToInExactMode = fallbackToInExactMode
                return this
            }

            fun build(): LocalNotificationStrategy {
                return LocalNotificationStrategy(
                    requestNotificationPermission,
                    requestExactSchedulingPermission,
                    fallbackToInExactMode
                )
            }
        }
    }

    companion object {
        private val TAG = LocalNotificationManager::class.simpleName
        /**
         * Shared by all instances and held only in memory, so it is empty after process restart.
         * Insertion order is kept.
         */
        private val pendingNotifications = linkedMapOf<Int, MessageNotification>()

        /**
         * Remove [id] from [pendingNotifications]
         */
        fun consumeNotification(id: Int) {
            // This drops only the tracking entry; any alarm or displayed notification is left as
            // is.
            pendingNotifications.remove(id)
        }

        /**
         * Generate a random notification id offset by the app id.
         */
        fun generateNotificationId(): Int {
            // Example: if abs(random * 1000) is 123456000, the modulo gives 6000, and an app id of
            // 100 makes the id 6100. A non-numeric app id adds 0.
            val random: Int = Random().nextInt()
            val positiveRandom = abs(random * 1000)
            return positiveRandom % 10000 + MetaDataProvider.getAppId().toIntOrElse(0)
        }
    }
}
