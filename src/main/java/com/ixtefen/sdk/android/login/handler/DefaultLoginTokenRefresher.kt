/*
 * Refreshes a session's auth token and reports the outcome through a Callback. The session's token
 * and refresh token are checked first on the caller's thread, and a failure is reported at once.
 * Otherwise a coroutine in the injected scope calls LoginApi on the IO dispatcher, converts the
 * reply into an AuthToken and stamps the time it was checked. The callback then runs on the main
 * dispatcher.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scope delegation makes launch use the supplied scope, so cancelling that scope also cancels a
 * pending refresh.
 */
class DefaultLoginTokenRefresher(
    coroutineScope: CoroutineScope
) : LoginTokenRefresher, CoroutineScope by coroutineScope {

    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: Callback<AuthToken>,
    ) {
        // Fails before any coroutine starts, so this callback runs on the caller's thread.
        val token = session.token ?: run {
            callback.onResult(
                Result.Failure(
                    error = LoginError.REFRESH_TOKEN_FAILED.withCauseMessage(null)
                )
            )
            return
        }

        val refreshToken = token.refreshToken
        // A missing, empty or expired refresh token fails without a network call.
        if (refreshToken.isNullOrEmpty() || token.isRefreshTokenExpired()) {
            callback.onResult(
                Result.Failure(
                    error = LoginError.REFRESH_TOKEN_FAILED
                        .withCauseMessage("Refresh token is empty or expired")
                        .withCauseMessage(null)
                )
            )
            return
        }

        // Request runs on the IO dispatcher, callbacks are delivered on the main thread
        launch(Dispatchers.Main.immediate) {
            val result =
                withContext(MSDKDispatchers.IO) {
                    LoginApi.refreshToken(refreshToken)
                }

            // Any API failure is reported as REFRESH_TOKEN_FAILED, and the API's own error is not
            // passed on.
            if (result is Result.Failure) {
                callback.onResult(
                    Result.Failure(
                        error = LoginError.REFRESH_TOKEN_FAILED
                            .withCauseMessage(null)
                    )
                )
                return@launch
            }

            // The cast holds because the Failure case returned above.
            val refreshResult = (result as Result.Success).data
            // Conversion errors also carry REFRESH_TOKEN_FAILED, using the platform type from the
            // login params.
            val token = refreshResult.toAuthToken(
                platformType = loginParams.platformType,
                loginError = LoginError.REFRESH_TOKEN_FAILED
            )

            if (token is Result.Success) {
                token.data.apply {
                    // The next line truncates to seconds, e.g. 90_500 ms becomes 90.
                    val currentTimeMillis = System.currentTimeMillis()
                    // Records when the token was last checked, in whole seconds since the epoch.
                    lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis)
                }.let { callback.onResult(Result.Success(data = it)) }
            }

            // Separate from the Success check above; a result matches only one of the two.
            if (token is Result.Failure) {
                callback.onResult(
                    Result.Failure(
                        error = token.error.withCauseMessage(null)
                    )
                )
            }
        }
    }
}
