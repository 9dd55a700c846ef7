/*
 * Refreshes a login session backed by the Facebook SDK. It reads the SDK's current access token
 * and refreshes it asynchronously only if it has expired. It then exchanges that token for an
 * AuthToken through AccountManagerInternal.exchangeToken. Every outcome is reported once through
 * onSuccess or onError with a LoginSessionStatus. Coroutines start in the scope given to the
 * constructor, through delegation.
 */
package com.ixtefen.sdk.android.login.facebook

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginTokenHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FacebookTokenHandler(coroutineScope: CoroutineScope)
    : CoroutineScope by coroutineScope,
        LoginTokenHandler {

    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        onSuccess: (status: LoginSessionStatus, token: AuthToken) -> Unit,
        onError: (status: LoginSessionStatus, error: MSDKError) -> Unit
    ) {
        val currentToken = AccessToken.getCurrentAccessToken()
        // When there is no current token, isExpired is false, so no refresh is tried.
        // exchangeToken then gets null and fails with ACCESS_TOKEN_INVALID_GRANT.
        val isExpired = currentToken?.isExpired == true
        if (isExpired) {
            AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(fbToken: AccessToken?) {
                    Logger.d("facebook token refreshed")
                    exchangeToken(fbToken, loginParams, onSuccess, onError)
                }

                override fun OnTokenRefreshFailed(exception: FacebookException?) {
                    Logger.d("facebook token refresh failed:${exception?.message ?: ""}")
                    // Clearing the cached token means a later refreshToken call sees null. That
                    // call fails at once with ACCESS_TOKEN_INVALID_GRANT instead of trying the
                    // refresh again.
                    AccessToken.setCurrentAccessToken(null)
                    onError(LoginSessionStatus.CLOSED_WITH_ERROR, LoginError.REFRESH_TOKEN_FAILED)
                }
            })
        } else {
            exchangeToken(currentToken, loginParams, onSuccess, onError)
        }
    }

    private fun exchangeToken(
        fbToken: AccessToken?,
        loginParams: LoginParams,
        onSuccess: (status: LoginSessionStatus, token: AuthToken) -> Unit,
        onError: (status: LoginSessionStatus, error: MSDKError) -> Unit
    ) {
        // fbToken is null either when the SDK had no current token or when the refresh callback
        // delivered none.
        if (fbToken == null) {
            onError(LoginSessionStatus.CLOSED_WITH_ERROR, LoginError.ACCESS_TOKEN_INVALID_GRANT)
            return
        }
        // Main.immediate runs the body at once if the caller is already on the main thread. Both
        // callbacks are then invoked on the main thread, and the coroutine belongs to the injected
        // scope.
        launch(Dispatchers.Main.immediate) {
            when (val result = AccountManagerInternal.exchangeToken(fbToken.token, loginParams)) {
                is Result.Failure -> onError(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
                is Result.Success -> onSuccess(LoginSessionStatus.OPENED, result.data)
            }
        }
    }
}
