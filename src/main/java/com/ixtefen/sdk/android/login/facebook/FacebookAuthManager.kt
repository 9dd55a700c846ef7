/*
 * Drives the Facebook SDK login and reports the resulting access token through a single Callback.
 * The constructor registers an AndroidX activity-result launcher built from the Facebook login
 * contract, bound to this instance's CallbackManager and loginID. setCallback registers the
 * listener on the LoginManager singleton. login either reuses a current unexpired token or
 * launches the login UI. Results from the launcher are routed by the Facebook SDK to the
 * registered FacebookCallback, not to onActivityResult. AndroidX requires
 * registerForActivityResult before the caller reaches STARTED, so the manager must be built early,
 * for example during activity creation.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManager.ActivityResultParameters
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import java.util.UUID

internal class FacebookAuthManager(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ActivityResultCallback<ActivityResultParameters> {

    private val callbackManager = CallbackManager.Factory.create()
    /**
     * A random ID is created per instance and passed to the login contract alongside
     * callbackManager.
     */
    private val loginID = UUID.randomUUID().toString()

    private val launcher: ActivityResultLauncher<Collection<String>>

    private var callback: Callback<AccessToken>? = null

    init {
        launcher = activityResultCaller.registerForActivityResult(
            LoginManager.getInstance().createLogInActivityResultContract(callbackManager, loginID),
            this
        )

        // LoginManager is a process-wide singleton, so the callback is unregistered when the
        // activity is destroyed to keep it from holding this manager.
        activity.whenDestroy {
            LoginManager.getInstance().unregisterCallback(callbackManager)
        }
    }

    /**
     * Each call registers another FacebookCallback on the same callbackManager. The listener
     * invokes the callback passed here, not the field.
     */
    fun setCallback(callback: Callback<AccessToken>) {
        this.callback = callback
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult>{
            override fun onSuccess(result: LoginResult) {
                // The current token is read from AccessToken rather than from the LoginResult. A
                // missing or expired token is reported as INVALID_TOKEN.
                val token = AccessToken.getCurrentAccessToken()
                if (token == null || token.isExpired) {
                    // validate the access token
                    callback.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null)))
                } else {
                    callback.onResult(Result.Success(token))
                }
            }

            override fun onCancel() {
                callback.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            }

            // The Facebook exception's message becomes the cause, or an empty string if it has
            // none, while the error code is always LOGIN_FAILED.
            override fun onError(error: FacebookException) {
                val causeMessage = error.localizedMessage.orEmpty()
                Logger.e("FB login fail, exception: $causeMessage")

                // always return the custom error code
                callback.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage(causeMessage)))
            }

        })
    }

    /**
     * A valid cached token succeeds at once without showing any UI. If setCallback was never
     * called, that result is dropped. Permissions come from FacebookLoginParams only when its set
     * is non-empty; for example, an empty set or non-Facebook params launches with PROFILE, EMAIL
     * and FRIENDS.
     */
    fun login(loginParams: LoginParams = LoginParams(PlatformType.FACEBOOK)) {
        val token = AccessToken.getCurrentAccessToken()
        if (token == null || token.isExpired) {
            // validate the access token
            val permissions = (loginParams.unwrap() as? FacebookLoginParams)?.permissions
                ?.takeIf(Set<FacebookPermission>::isNotEmpty)
                ?: DEFAULT_AUTH_PERMISSION
            launcher.launch(permissions.map { it.value })
        } else {
            callback?.onResult(Result.Success(token))
        }
    }

    /**
     * Intentionally empty, because the CallbackManager handles the outcome.
     */
    override fun onActivityResult(result: ActivityResultParameters) {
        // do nothing, controlled by the Facebook SDK callback manager
    }

    companion object {
        /**
         * Used whenever the login params supply no Facebook permissions.
         */
        private val DEFAULT_AUTH_PERMISSION = setOf(
            FacebookPermission.PROFILE,
            FacebookPermission.EMAIL,
            FacebookPermission.FRIENDS
        )
    }
}
