/*
 * Wraps Crashlytics, but every call first checks that Firebase options can be read from the
 * application's resources. When they cannot be read, the call is skipped, or it throws when debug
 * is enabled in MSDK.configs. enable() also turns on analytics through FirebaseAnalyticsManager.
 * Nothing is cached, so the check runs again on each access.
 */
package com.ixtefen.sdk.android.analytics.firebase.crashlytics

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.analytics.firebase.FirebaseAnalyticsManager
import com.ixtefen.sdk.android.log.Logger
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics

object FirebaseCrashlyticsManager {
    private val firebaseCrashlytics: FirebaseCrashlytics?
        get() {
            // A null result from fromResource means the options are missing. With debug on this
            // throws a RuntimeException. Otherwise it logs an error and returns null, so every ?.
            // call below does nothing.
            FirebaseOptions.fromResource(MSDK.application) ?: run {
                val errorMsg = "Default FirebaseApp failed to initialize because no default options were found"
                if (MSDK.configs.enableDebug) {
                    throw RuntimeException("$errorMsg, did you forget to apply play-services plugin and import json file?")
                }
                Logger.e(errorMsg)

                return null
            }

            return FirebaseCrashlytics.getInstance()
        }

    @JvmStatic
    @JvmOverloads
    fun enable(allowAdPersonalization: Boolean = false) {
        FirebaseAnalyticsManager.enable(allowAdPersonalization)
        firebaseCrashlytics?.setCrashlyticsCollectionEnabled(true)
    }

    @JvmStatic
    fun disable() {
        firebaseCrashlytics?.setCrashlyticsCollectionEnabled(false)
    }


    @JvmStatic
    fun setUserId(userId: String) {
        firebaseCrashlytics?.setUserId(userId)
    }

    @JvmStatic
    fun recordException(throwable: Throwable?) {
        // A null throwable is dropped without reaching Crashlytics.
        if (throwable == null) return
        firebaseCrashlytics?.recordException(throwable)
    }

    @JvmStatic
    fun log(content: String?) {
        // A null or empty message is only logged at info level and is not sent.
        if (content.isNullOrEmpty()) {
            Logger.i("Crashlytics log content is null or empty")
            return
        }

        firebaseCrashlytics?.log(content)
    }

    @JvmStatic
    fun setCustomKey(key: String?, value: String?) {
        // Arguments after ?. are evaluated only when Crashlytics is available. In that case a null
        // key, or a null value here, throws NullPointerException.
        firebaseCrashlytics?.setCustomKey(key!!, value!!)
    }

    @JvmStatic
    fun setCustomKey(key: String?, value: Int) {
        firebaseCrashlytics?.setCustomKey(key!!, value)
    }

    @JvmStatic
    fun setCustomKey(key: String?, value: Boolean) {
        firebaseCrashlytics?.setCustomKey(key!!, value)
    }

    @JvmStatic
    fun setCustomKey(key: String?, value: Long) {
        firebaseCrashlytics?.setCustomKey(key!!, value)
    }

    @JvmStatic
    fun setCustomKey(key: String?, value: Double) {
        firebaseCrashlytics?.setCustomKey(key!!, value)
    }

    @JvmStatic
    fun setCustomKey(key: String?, value: Float) {
        firebaseCrashlytics?.setCustomKey(key!!, value)
    }
}
