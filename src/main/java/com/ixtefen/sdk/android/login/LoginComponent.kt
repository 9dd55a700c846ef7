/*
 * Serves as the base for per-platform plugins that supply login handlers. Only the auth handler
 * must be built; the other builders default to null, which means the platform lacks that ability.
 * AccountManagerInternal finds components through ComponentLoader and keeps a platform id when any
 * component's match accepts it.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.component.BasePlatformComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler

abstract class LoginComponent : BasePlatformComponent() {

    open fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler? {
        return null
    }

    open fun buildTokenOwner(platformType: Int, activity: Activity): LoginTokenOwner? {
        return null
    }

    /**
     * Receives the ActivityResultCaller so that the handler can launch other activities and
     * receive their results.
     */
    abstract fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginAuthHandler?

    open fun buildSecondaryLoginAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): SecondaryLoginAuthHandler? {
        return null
    }

    open fun buildTokenRefresher(platformType: Int, activity: Activity): LoginTokenRefresher? {
        return null
    }

}
