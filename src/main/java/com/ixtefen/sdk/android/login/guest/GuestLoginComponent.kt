/*
 * Handles only the guest platform type and builds a new GuestAuthHandler from the activity on each
 * request.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

internal class GuestLoginComponent : LoginComponent() {
    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GUEST)

    /**
     * The platformType and activityResultCaller arguments are not used by guest login.
     */
    override fun buildAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler {
        return GuestAuthHandler(
            activity
        )
    }
}
