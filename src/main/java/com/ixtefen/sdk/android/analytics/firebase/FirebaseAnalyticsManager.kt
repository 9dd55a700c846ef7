/*
 * Forwards analytics calls to the FirebaseAnalytics instance for the SDK's application and keeps
 * no state of its own. The key/value, vararg and map overloads build a Bundle with BundleFactory
 * and then pass it to the Bundle-taking methods, so each event or default-parameter call ends in
 * one Firebase call.
 */
package com.ixtefen.sdk.android.analytics.firebase

import android.os.Bundle

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.utils.BundleFactory
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseAnalyticsManager {
    /**
     * The getter runs on every access and calls FirebaseAnalytics.getInstance with
     * MSDK.application, so that application must be set before any method here is called.
     */
    private val firebase: FirebaseAnalytics
        get() = FirebaseAnalytics.getInstance(MSDK.application)

    @JvmStatic
    fun disableAdPersonalization() {
        firebase.setUserProperty("allow_personalized_ads", "false")
    }

    @JvmStatic
    fun enable(allowAdPersonalization: Boolean) {
        firebase.setUserProperty("allow_personalized_ads", allowAdPersonalization.toString())
        firebase.setAnalyticsCollectionEnabled(true)
    }

    @JvmStatic
    fun disable() {
        firebase.setAnalyticsCollectionEnabled(false)
    }

    @JvmStatic
    fun logEvent(event: String, data: Bundle) {
        firebase.logEvent(event, data)
    }

    @JvmStatic
    fun logEvent(event: String, key: String, value: String) {
        logEvent(event, BundleFactory.createWith(key, value))
    }

    @JvmStatic
    fun logEvent(event: String, vararg params: Pair<String, String>) {
        logEvent(event, BundleFactory.createWith(*params))
    }

    @JvmStatic
    fun logEvent(event: String, params: Map<String, String>) {
        logEvent(event, BundleFactory.createWith(params))
    }

    @JvmStatic
    fun setDefaultEventParameters(key: String, value: String) {
        firebase.setDefaultEventParameters(BundleFactory.createWith(key, value))
    }

    @JvmStatic
    fun setDefaultEventParameters(params: Bundle) {
        firebase.setDefaultEventParameters(params)
    }

    @JvmStatic
    fun setDefaultEventParameters(vararg params: Pair<String, String>) {
        // mapOf keeps the last value for a repeated key, so ("a" to "1", "a" to "2") sends only
        // a=2.
        setDefaultEventParameters(mapOf(*params))
    }

    @JvmStatic
    fun setDefaultEventParameters(params: Map<String, String>) {
        setDefaultEventParameters(BundleFactory.createWith(params))
    }

    @JvmStatic
    fun clearDefaultEventParameters() {
        // Passing null clears the defaults set by the overloads above.
        firebase.setDefaultEventParameters(null)
    }

    @JvmStatic
    fun setUserProperty(name: String, value: String) {
        firebase.setUserProperty(name, value)
    }

    @JvmStatic
    fun setUserId(id: String) {
        firebase.setUserId(id)
    }
}
