/*
 * Static wrappers around Facebook SDK app-event settings and event logging; @JvmStatic lets Java
 * code call them on FacebookLogger directly.
 */
package com.ixtefen.sdk.android.login.facebook

import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

object FacebookLogger {
    @JvmStatic
    fun enableAutoLog(enable: Boolean) {
        FacebookSdk.setAutoLogAppEventsEnabled(enable)
    }

    @JvmStatic
    fun enableCollectAdvertiserID(enable: Boolean) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(enable)
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(
        context: Context,
        eventName: String,
        valueToSum: Double? = null,
        parameters: Bundle? = null
    ) {
        // A new AppEventsLogger is created per call. A null valueToSum selects the overload that
        // logs no numeric value, and parameters may stay null.
        AppEventsLogger.newLogger(context).run {
            if (valueToSum == null) {
                logEvent(eventName, parameters)
            } else {
                logEvent(eventName, valueToSum, parameters)
            }
        }
    }
}
