/*
 * Renews a Facebook login and trades the Facebook token for the SDK's AuthToken. An expired
 * current token is first refreshed through the Facebook SDK, and its callbacks lead into the
 * exchange step. An unexpired or absent token goes straight to the exchange. The exchange runs in
 * the injected scope, makes the network call on the IO dispatcher and reports through the single
 * callback.
 */
package com.ixtefen.sdk.android.login.facebook

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.model.PlatformType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CoroutineScope is delegated to the supplied scope, so the launch in exchangeToken runs under
 * that scope's job.
 */
class FacebookTokenRefresher(coroutineScope: CoroutineScope) :
    LoginTokenRefresher, CoroutineScope by coroutineScope {

    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: Callback<AuthToken>,
    ) {
        // A null token skips the refresh and falls to the else branch, where exchangeToken reports
        // an invalid grant.
        val accessToken = AccessToken.getCurrentAccessToken()
        // token expired
        if (accessToken != null && accessToken.isExpired) {
            val refreshCallback = object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(accessToken: AccessToken?) {
                    Logger.d("facebook token refreshed")
                    // The refreshed token may be null, in which case exchangeToken fails with an
                    // invalid-grant error.
                    exchangeToken(accessToken, loginParams, callback)
                }

                override fun OnTokenRefreshFailed(exception: FacebookException?) {
                    val errorMsg = exception?.message ?: ""
                    Logger.d("facebook token refresh failed:$errorMsg")
                    // Clearing the current token makes later calls see null and fail with invalid
                    // grant instead of refreshing again. The exception message is only logged and
                    // is not attached to the error.
                    AccessToken.setCurrentAccessToken(null)
                    // refresh failed
                    val error =
                        LoginError.REFRESH_TOKEN_FAILED.withCauseMessage(null)
                    callback.onResult(Result.Failure(error))
                }
            }
            AccessToken.refreshCurrentAccessTokenAsync(refreshCallback)
        } else {
            exchangeToken(accessToken, loginParams, callback)
        }
    }

    private fun exchangeToken(
        token: AccessToken?,
        loginParams: LoginParams,
        callback: Callback<AuthToken>,
    ) {
        if (token == null) {
            // no token, invalid grant
            val error =
                LoginError.ACCESS_TOKEN_INVALID_GRANT.withCauseMessage(null)
            callback.onResult(Result.Failure(error))
            return
        }

        // launch coroutine, execute internal withContext network api
        launch(Dispatchers.Main.immediate) {
            // The coroutine starts on Main.immediate, so it begins without a dispatch when the
            // caller is already on the main thread. Only the API call itself moves to the IO
            // dispatcher.
            val response = withContext(MSDKDispatchers.IO) {
                val loginScenario = LoginScenario.from(loginParams)
                FacebookLoginApi.exchangeFacebookToken(
                    token.token,
                    true,
                    loginScenario.value,
                )
            }

            // A network failure reports the API's error and returns early. A successful response
            // goes through toAuthToken, whose result is then checked for Success or Failure below.
            val result = when (response) {
                is Result.Failure -> {
                    callback.onResult(Result.Failure(response.error.withCauseMessage(null)))
                    return@launch
                }

                is Result.Success -> response.data.toAuthToken(
                    PlatformType.FACEBOOK,
                    LoginError.ACCESS_TOKEN_EXCHANGE_FAILED,
                )
            }

            if (result is Result.Success) {
                val authToken = result.data
                // Records the exchange time in whole seconds, truncating; for example, 5,999 ms
                // becomes 5 s.
                authToken.lastInspectTimeInSeconds =
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                callback.onResult(Result.Success(authToken))
            }

            if (result is Result.Failure) {
                val error = result.error
                // For these three errors the Facebook token is cleared, so later refreshes see no
                // token. Any other error leaves the token in place.
                when (error) {
                    LoginError.ACCESS_TOKEN_INVALID_GRANT,
                    LoginError.INVALID_LOGIN_STATUS,
                    LoginError.INVALID_TOKEN -> AccessToken.setCurrentAccessToken(null)

                    else -> Unit
                }

                callback.onResult(Result.Failure(error.withCauseMessage(null)))
            }
        }
    }
}
