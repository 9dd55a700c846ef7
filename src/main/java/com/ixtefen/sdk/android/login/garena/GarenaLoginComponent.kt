/*
 * Offers Garena account and e-mail logins and gives both platform types the same web auth handler.
 * That handler chooses the page for each login.
 */
package com.ixtefen.sdk.android.login.garena

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

class GarenaLoginComponent : LoginComponent() {
    // Garena account (1) and e-mail (13) logins
    override val supportPlatformTypes: IntArray = intArrayOf(
        PlatformType.GARENA,
        PlatformType.EMAIL,
    )

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler {
        // platformType is not used here. GarenaWebAuthHandler reads the platform again from
        // LoginParams when it builds the page config.
        return GarenaWebAuthHandler(activity, activityResultCaller)
    }
}
