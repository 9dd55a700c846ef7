/*
 * Adds Google sign-in to the login framework. For its one platform type it builds a
 * GoogleAuthHandler for sign-in and a GoogleUnAuthHandler for sign-out.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

class GoogleLoginComponent : LoginComponent() {

    // 8 is the Google platform type
    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GOOGLE)

    /**
     * platformType is not checked here. The caller is handed to the handler, which registers its
     * result launcher while it is being built.
     */
    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginAuthHandler {
        return GoogleAuthHandler(activity, activityResultCaller)
    }

    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler {
        return GoogleUnAuthHandler(activity)
    }
}
