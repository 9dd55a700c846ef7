/*
 * Declares LINE as the only platform type this login component supports and builds its handlers: a
 * LineAuthHandler bound to the given activity and result caller, and a LineUnAuthHandler.
 */
package com.ixtefen.sdk.android.login.line

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

class LineLoginComponent : LoginComponent() {
    override val supportPlatformTypes = intArrayOf(
        PlatformType.LINE
    )

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginAuthHandler {
        // The platformType argument is not checked, so every request gets a LINE handler.
        return LineAuthHandler(activity, activityResultCaller)
    }

    override fun buildUnAuthHandler(
        platformType: Int,
        activity: Activity
    ): LoginUnAuthHandler {
        return LineUnAuthHandler()
    }
}
