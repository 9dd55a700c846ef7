package com.ixtefen.sdk.android.login.apple

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.login.apple.ui.AppleAuthActivity
import com.ixtefen.sdk.android.login.web.WebAuthHandler

import kotlin.reflect.KClass

/**
 * Handle authentication with Apple.
 *
 * Make sure the following dependency is added:
 * AndroidX Activity: androidx.activity.result.ActivityResultCaller
 */
public class AppleAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : WebAuthHandler(activity, activityResultCaller) {

    /**
     * Supplies AppleAuthActivity as the activity class targeted by the inherited web auth flow.
     */
    override fun getTargetActivityClass(): KClass<out Activity> {
        return AppleAuthActivity::class
    }
}
