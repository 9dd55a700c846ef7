package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class contains the logic for third party auth.
 *
 * Implementations provide the third party token exchange request and
 * the clearing of the third party session.
 */
abstract class BaseThirdPartyAuthHandler<T: BaseThirdPartyAuthHandler.TokenParams>(
    activity: Activity,
) : LoginAuthHandler(activity), CoroutineScope by activity.getLifecycleScope() {

    /**
     * Lazy, so the dialog is only built when first needed.
     */
    protected val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(activity)
    }

    /**
     * This abstraction denotes what the third party login parameters are.
     */
    interface TokenParams {
        /**
         * Tells you if a [TokenParams] is valid.
         */
        fun isValid() : Boolean
    }

    abstract val platformType : Int

    /**
     * Requests the exchange token.
     */
    abstract suspend fun requestExchangeToken(tokenParams: T, grant: Boolean, scenario: LoginScenario) : Result<AuthTokenResponse>

    abstract suspend fun clearThirdPartySession() : Boolean

    /**
     * This call starts the third party auth token flow.
     */
    fun exchangeToken(tokenParams: T): Unit {
        Logger.d("Starting Token Exchange for type ${this.platformType}")
        // Invalid params fail at once, with no dialog and no request.
        if (!tokenParams.isValid()) {
            callback?.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null)))
            return
        }
        // A local copy lets the null check smart-cast. When it is null, the method returns without
        // invoking the callback.
        val loginParams = loginParams
        if (loginParams == null) {
            return
        }
        // Main.immediate runs the block at once when already on the main thread, so the dialog and
        // the callback stay on the main thread.
        launch(Dispatchers.Main.immediate) {
            // Handle login params
            val loginScenario = LoginScenario.from(loginParams)
            // Grant is only requested for the normal login scenario.
            val shouldAutoCreateUser = loginScenario == LoginScenario.NORMAL
            loadingDialog.showSafely(true)
            val tokenResult = withContext(MSDKDispatchers.IO) {
                requestExchangeToken(
                    tokenParams,
                    shouldAutoCreateUser,
                    loginScenario,
                )
            }
            // Handle token result
            val authTokenResult = when (tokenResult) {
                is Result.Failure -> {
                    // This path returns early and skips the dismiss below, so the dialog must be
                    // closed here before reporting.
                    loadingDialog.dismiss()
                    callback?.onResult(Result.Failure(tokenResult.error.withCauseMessage(null)))
                    return@launch // early exit here.
                }

                is Result.Success -> {
                    // A successful response can still turn into a Failure during conversion.
                    val exchangeResult = tokenResult.data.toAuthToken(
                        platformType,
                        LoginError.ACCESS_TOKEN_EXCHANGE_FAILED
                    )
                    if (exchangeResult is Result.Failure) {
                        val error = exchangeResult.error
                        // Only these three errors clear the third party session. Any other failure
                        // leaves it intact.
                        if (error == LoginError.ACCESS_TOKEN_INVALID_GRANT
                            || error == LoginError.INVALID_LOGIN_STATUS
                            || error == LoginError.INVALID_TOKEN) {
                            // The third party session is no longer usable, so clear it.
                            withContext(MSDKDispatchers.IO) {
                                // The returned Boolean is ignored, and the failure is reported
                                // either way.
                                clearThirdPartySession()
                            }
                        }
                    }
                    // Late exit here.
                    exchangeResult
                }
            }
            loadingDialog.dismiss()
            callback?.onResult(authTokenResult)
        }
    }
}
