package com.ixtefen.sdk.android.model

/**
 * Errors of the Android platform the SDK runs on.
 */
object PlatformError {
    /**
     * No activity could be started for the intent
     */
    @JvmField
    val CANNOT_START_ACTIVITY = MSDKError(2000, "Cannot start activity")
}
