/*
 * Connects Facebook to the SDK's login framework by declaring the Facebook platform type and
 * building the auth, unauth, token-refresh and token-owner handlers for it. Whenever the inherited
 * match accepts a type, it also pushes the Graph API version and debug flag from MSDK.configs into
 * FacebookSdk.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import com.facebook.FacebookSdk
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

class FacebookLoginComponent : LoginComponent() {

    // 3 is the Facebook platform type
    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.FACEBOOK)

    override fun initializePlatform(context: Context) {
        // Facebook SDK background work runs on the shared default pool. The context argument is
        // not used.
        FacebookSdk.setExecutor(MSDKThreadPools.default)
    }

    override fun match(platformType: Int): Boolean {
        // FacebookSdk is configured only when the inherited check accepts the type. The settings
        // are reapplied on every matching call, not just once at initialization.
        val match = super.match(platformType)
        if (match) {
            FacebookSdk.setGraphApiVersion(MSDK.configs.facebookGraphApiVersion)
            FacebookSdk.setIsDebugEnabled(MSDK.configs.enableDebug)
        }
        return match
    }

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler {
        return FacebookAuthHandler(activity, activityResultCaller)
    }

    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler {
        return FacebookUnAuthHandler()
    }

    override fun buildTokenRefresher(platformType: Int, activity: Activity): LoginTokenRefresher {
        // The refresher launches its token exchange in the scope returned for this activity, so
        // that work follows the scope's cancellation.
        return FacebookTokenRefresher(activity.getLifecycleScope())
    }

    override fun buildTokenOwner(platformType: Int, activity: Activity): LoginTokenOwner {
        return FacebookTokenOwner()
    }
}
