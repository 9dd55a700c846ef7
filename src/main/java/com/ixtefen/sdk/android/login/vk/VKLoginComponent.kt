/*
 * Adds VK login to the login framework, building a VKAuthHandler for sign-in and a VKUnAuthHandler
 * for sign-out.
 */
package com.ixtefen.sdk.android.login.vk

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

class VKLoginComponent : LoginComponent() {

    // 5 is the VK platform type
    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.VK)

    /**
     * The result caller and the platform type go unused; VK login needs only the activity.
     */
    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginAuthHandler {
        return VKAuthHandler(activity)
    }

    /**
     * Each call builds a new handler, which holds no fields.
     */
    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler {
        return VKUnAuthHandler()
    }
}
