package com.ixtefen.sdk.android.datadome

import android.view.MotionEvent
import co.datadome.sdk.DataDomeEvent
import co.datadome.sdk.DataDomeInterceptor
import co.datadome.sdk.DataDomeSDK
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager

class DataDome(
    customAcceptHeader: Boolean = false,
    listener: OnDataDomeListener? = null,
    cookie: String = ""
) {

    /**
     * Created on first use, which each method reaches only after the privacy check passes, so the
     * SDK is never built before agreement.
     */
    private val dataDomeSDK by lazy {
        DataDomeSDK.with(
            MSDK.application,
            "YOUR_DATADOME_CLIENT_KEY",
            MSDK.versionName
        )
            .listener(listener?.let { DataDomeListener(it) })
            .bypassAcceptHeader(customAcceptHeader)
            .activateDatadomeLogger(Logger.isDebugLogEnabled)
            .backBehaviour(DataDomeSDK.BackBehaviour.GO_BACK)
            .apply { if (cookie.isNotEmpty()) setCookie(cookie) }
    }

    /**
     * Provides an interceptor backed by the DataDome SDK.
     *
     * @return The interceptor instance, or null if the privacy policy has not been agreed to.
     */
    fun interceptor(): DataDomeInterceptor? {
        // Checked on every call rather than once.
        if (!PrivacyPolicyManager.isAgreed()) return null

        // Each call returns a new interceptor, all sharing the one SDK instance.
        return DataDomeInterceptor(MSDK.application, dataDomeSDK)
    }

    /**
     * General function to handle touch events.
     *
     * @param event Touch event to be tracked.
     */
    fun trackTouchEvent(event: MotionEvent) {
        if (!PrivacyPolicyManager.isAgreed()) return

        dataDomeSDK.handleTouchEvent(event)
    }

    /**
     * Logs a DataDome event.
     *
     * @param event DataDomeSDK event.
     */
    fun trackEvent(event: DataDomeEvent) {
        if (!PrivacyPolicyManager.isAgreed()) return

        dataDomeSDK.logEvent(event)
    }

    /**
     * Retrieves the cookie from the 'dataDomeSDK' with attributes.
     *
     * @return String representing the cookie with attributes.
     */
    fun getCookie(): String {
        // Returns an empty string, never null, before agreement.
        if (!PrivacyPolicyManager.isAgreed()) return ""

        return dataDomeSDK.cookieWithAttributes
    }
}
