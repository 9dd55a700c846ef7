package com.ixtefen.sdk.android.login.apple

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

/**
 * The login component to support authentication with Apple.
 * Include this artifact to enable Apple Sign In, which allows users to
 * use their Apple ID.
 *
 * Make sure the following dependency is added:
 * AndroidX Activity: androidx.activity.result.ActivityResultCaller
 */
public class AppleLoginComponent : LoginComponent() {

    /**
     * Platform type 10 is the only supported type; buildAuthHandler checks the same value.
     */
    override val supportPlatformTypes = intArrayOf(PlatformType.APPLE)

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginAuthHandler? {
        // Any other platform type yields null, so this component creates no handler for it.
        return if (platformType == PlatformType.APPLE) {
            AppleAuthHandler(activity, activityResultCaller)
        } else {
            null
        }
    }

    public companion object {
        /**
         * The default cancel url of Apple Login.
         */
        public const val DEFAULT_APPLE_LOGIN_CANCEL_URL: String = "https://appleid.apple.com/appleauth/auth/oauth/consent/cancel"
    }
}
