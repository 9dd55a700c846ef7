/*
 * Runs one login at a time for an AppCompatActivity. authorize sets a pending flag and, for params
 * that carry a scenario, first unauthorizes the platform. It then builds the platform's auth
 * handler and starts it. If no handler exists, a LOGIN_FAILED result goes to the activity when it
 * is a LoginAuthOwner. The pending flag is reset only when the activity is destroyed.
 * onRestoreSavedInstanceState marks a login as pending again and rebuilds the handler for the
 * saved platform.
 */
package com.ixtefen.sdk.android.login

import androidx.appcompat.app.AppCompatActivity

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityResultCallerCompat
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LoginAuthManager(internal val activity: AppCompatActivity) {

    private val pendingLogin = AtomicBoolean(false)
    /**
     * This is non-null only when the activity implements LoginAuthOwner, and it is the only place
     * the no-handler failure is reported.
     */
    internal val loginCallback: Callback<AuthToken>? =
        activity as? LoginAuthHandler.LoginAuthOwner

    private val activityResultCaller = ActivityResultCallerCompat(activity)

    private var pendingHandler: LoginAuthHandler? = null

    init {
        // reset pending flag on destroy so that login can be retried
        activity.whenDestroy {
            pendingLogin.set(false)
        }
    }

    fun authorize(loginParams: LoginParams) {
        // A second call while one is pending is only logged, and the caller gets no callback for
        // it.
        if (pendingLogin.get()) {
            Logger.d("Attempted to authorize while a request is pending.")
            return
        }

        pendingLogin.set(true)

        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {

            val platformType = loginParams.platformType
            // Params that carry a login scenario first sign out of the same platform through its
            // unauth handler, if the factory has one, before the new authorization starts.
            if (loginParams is LoginScenarioCarrier) {
                LoginHandlersFactory.getUnAuthHandler(activity, platformType)
                    ?.unAuthorize()
            }
            val handler = getHandler(platformType)

            // When the factory returns no handler and the activity is not a LoginAuthOwner, the
            // failure is dropped without any callback.
            handler?.authorize(loginParams) ?: run {
                loginCallback?.let { callback ->
                    callback.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage("login auth handler not found")))
                }
            }
        }
    }

    internal fun getHandler(platformType: Int): LoginAuthHandler? {
        // Each call builds a new handler through the factory and replaces the one held in
        // pendingHandler.
        pendingHandler = LoginHandlersFactory.getAuthHandler(activity, activityResultCaller, platformType)
        return pendingHandler
    }

    fun onRestoreSavedInstanceState(loginParams: LoginParams?) {
        // The flag is set so that a new authorize call after recreation is ignored while the
        // restored login is still pending.
        pendingLogin.set(true)
        loginParams?.let{ getHandler(it.platformType) }
    }
}
