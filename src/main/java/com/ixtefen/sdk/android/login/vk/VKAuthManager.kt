/*
 * Runs VK login through the activity-result API and reports the outcome to callback. login turns
 * the requested permissions into VK scopes, registers a launcher on the activity and launches it,
 * while onRestoreSavedInstanceState only sets the callback and registers again. Every outcome,
 * including a non-ComponentActivity, a cancellation or another VK failure, reaches callback as a
 * Result, and nothing is reported while callback is null.
 */
package com.ixtefen.sdk.android.login.vk

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.vk.model.VKLoginParams
import com.ixtefen.sdk.android.login.vk.model.VKPermission
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException

/**
 * Initialize the VK account manager.
 *
 * @param activity The activity to interact with
 */
internal class VKAuthManager(private val activity: Activity) {

    /**
     * Must be set before login, otherwise both success and failure results are dropped.
     */
    var callback: Callback<VKAccessToken>? = null

    companion object {
        /**
         * Used when the params are not VKLoginParams or map to no scopes, and it already contains
         * OFFLINE.
         */
        private val DEFAULT_SCOPE: Set<VKScope> = setOf(
            VKScope.WALL,
            VKScope.PHOTOS,
            VKScope.FRIENDS,
            VKScope.OFFLINE,
            VKScope.VIDEO
        )
    }

    /**
     * Registration needs a ComponentActivity; for any other activity the failure goes to callback
     * and null is returned, so login launches nothing.
     */
    private fun registerLoginCallback(activity: Activity): ActivityResultLauncher<Collection<VKScope>>? {
        val activityRes = if (activity !is ComponentActivity) {
            Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                    "The activity ${activity::class.qualifiedName} must be inherited from ${ComponentActivity::class.qualifiedName}"
                )
            )
        } else {
            Result.Success(activity)
        }

        return when (activityRes) {
            is Result.Success -> {
                launch(activityRes.data)
            }

            is Result.Failure -> {
                callback?.onResult(activityRes)
                null
            }
        }
    }

    private fun launch(activity: ComponentActivity): ActivityResultLauncher<Collection<VKScope>> {
        return VK.login(activity) { res ->
            when (res) {
                is VKAuthenticationResult.Success -> {
                    callback?.onResult(Result.Success(res.token))
                }

                is VKAuthenticationResult.Failed -> {
                    // Cancellation is reported as USER_CANCELLED without a message, and every
                    // other failure becomes LOGIN_FAILED carrying the exception's localized
                    // message.
                    val errorDetail = if (isCanceled(res.exception)) {
                        CommonError.USER_CANCELLED.withCauseMessage(null)
                    } else {
                        LoginError.LOGIN_FAILED.withCauseMessage(res.exception.localizedMessage)
                    }
                    callback?.onResult(Result.Failure(errorDetail))
                }
            }
        }
    }


    /**
     * Treated as cancelled when the SDK flag is set or authError mentions cancel in any letter
     * case.
     */
    private fun isCanceled(exception: VKAuthException): Boolean {
        return (exception.isCanceled || exception.authError?.contains(
            "cancel",
            ignoreCase = true
        ) == true)
    }

    /**
     * Start VK login with the requested permissions.
     */
    fun login(loginParams: LoginParams = LoginParams(PlatformType.VK)) {
        Logger.d("Start VK login")
        val vkLoginParams = loginParams.unwrap()
        // Example: permissions [WALL, PHOTOS] give {WALL, PHOTOS, OFFLINE}, while an empty list
        // gives DEFAULT_SCOPE, and OFFLINE is added in every case.
        val scopes: Set<VKScope> = if (vkLoginParams is VKLoginParams) {
            vkLoginParams.permissions.map {
                when (it) {
                    VKPermission.WALL -> VKScope.WALL
                    VKPermission.FRIENDS -> VKScope.FRIENDS
                    VKPermission.PHOTOS -> VKScope.PHOTOS
                    VKPermission.VIDEO -> VKScope.VIDEO
                }
            }.ifEmpty {
                DEFAULT_SCOPE
            }.toMutableSet().apply {
                add(VKScope.OFFLINE)
            }
        } else {
            DEFAULT_SCOPE
        }
        registerLoginCallback(activity)?.launch(scopes)
    }

    /**
     * Registers without launching, so a result for the recreated activity reaches the new
     * callback.
     */
    fun onRestoreSavedInstanceState(callback: Callback<VKAccessToken>) {
        this.callback = callback
        registerLoginCallback(activity)
    }

}
