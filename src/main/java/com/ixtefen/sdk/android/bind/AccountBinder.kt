/*
 * Handles account binding: it exchanges a saved guest-swap token and the current guest token for a
 * new session, obtains a platform token for binding through the injected login function, and
 * queries the server for the accounts and platforms bound to the active login. Tokens are kept in
 * LoginSharedPref under separate scenarios (GUEST_SWAP, APP_PLATFORM_BIND and the default guest
 * store), which the clear methods erase. Delegating CoroutineScope to the given scope lets
 * getPlatformBindingInfo launch its work there, so cancelling that scope cancels pending requests.
 */
package com.ixtefen.sdk.android.bind

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.api.BindApi
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountBinder(
    coroutineScope: CoroutineScope,
    private val login: (LoginParams, OnLoginListener) -> Unit
) : CoroutineScope by coroutineScope {
    suspend fun onBindGuestSuccess(): Result<LoginSession> {
        // A missing or invalid swap token means no guest binding is pending, so its stored session
        // is cleared before failing.
        val swapGuestToken = LoginSharedPref.build(LoginScenario.GUEST_SWAP)
            .token?.takeIf { it.isValid() }
        if (swapGuestToken == null) {
            clearGuestBindSession()
            return Result.Failure(
                LoginError.INVALID_TOKEN.withCauseMessage("invalid guest binding session")
            )
        }

        val guestPref = LoginSharedPref.build()
        // An invalid guest token is erased from storage, not just rejected, so it is not reused
        // later.
        val targetGuestToken = guestPref.token?.takeIf { it.isValid() }
            ?: run {
                guestPref.saveToken(null)
                return Result.Failure(
                    LoginError.INVALID_TOKEN.withCauseMessage("invalid guest session")
                )
            }

        // The guest token is written back with its inspect time reset before the exchange, and
        // this write is kept even if the exchange fails.
        guestPref.saveToken(targetGuestToken.resetLastInspectTime())

        val response = withContext(MSDKDispatchers.IO) {
            BindApi.exchangeGuestToken(swapGuestToken, targetGuestToken)
        }
        val authTokenResult: Result<AuthToken> = when (response) {
            is Result.Success -> response.data.toAuthToken(
                swapGuestToken.loginPlatform, LoginError.LOGIN_FAILED
            )
            is Result.Failure -> response
        }
        // Even a successful exchange fails with INVALID_TOKEN when the converted token is not
        // valid.
        val sessionResult: Result<LoginSession> = when (authTokenResult) {
            is Result.Success -> if (authTokenResult.data.isValid()) {
                Result.Success(LoginSession(authTokenResult.data))
            } else {
                Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("invalid response"))
            }
            is Result.Failure -> authTokenResult
        }
        // Only a usable session becomes active and clears the swap token; on any failure the
        // GUEST_SWAP token is kept, so the exchange can be attempted again.
        if (sessionResult is Result.Success) {
            AccountManagerInternal.activeSession = sessionResult.data
            AccountManagerInternal.saveLastLoginToken(sessionResult.data.token)

            clearGuestBindSession()
        }
        return sessionResult
    }

    fun clearGuestBindSession() {
        LoginSharedPref.build(LoginScenario.GUEST_SWAP).saveToken(null)
    }

    fun clearPlatformBindSession() {
        LoginSharedPref.build(LoginScenario.APP_PLATFORM_BIND).saveToken(null)
    }

    /**
     * Rejects an UNKNOWN platform before calling login, then answers from the token that login
     * saved under these params rather than from the listener's arguments.
     */
    fun getBindingToken(params: LoginBindParams, callback: Callback<LoginToken>) {
        if (params.platformType == PlatformType.UNKNOWN) {
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            return
        }
        login(params, object : OnLoginListener {
            override fun onSessionStatusChanged(
                status: LoginSessionStatus,
                error: MSDKError?,
            ) {
                if (status == LoginSessionStatus.TOKEN_AVAILABLE) {
                    // TOKEN_AVAILABLE still fails with INVALID_TOKEN when the stored token for
                    // these params is missing or invalid.
                    LoginSharedPref.build(params).token
                        ?.takeIf { it.isValid() }
                        ?.let { callback.onResult(Result.Success(it)) } ?: run {
                        callback.onResult(
                            Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null))
                        )
                    }
                    return
                }
                // CREATED and OPENING are in-progress states; any other status is reported as a
                // failure, using the given error or INVALID_LOGIN_STATUS when none is given.
                if (status == LoginSessionStatus.CREATED || status == LoginSessionStatus.OPENING) return
                callback.onResult(
                    Result.Failure((error ?: LoginError.INVALID_LOGIN_STATUS).withCauseMessage(null))
                )
            }
        })
    }

    fun getPlatformBindingInfo(listener: OnBindPlatformInfoListener) {
        val loginPlatformType = AccountManager.loginPlatformType
        // Guest and unknown logins have no platform account to query, and a missing or empty
        // access token is rejected the same way; both checks call the listener synchronously on
        // the calling thread.
        if (loginPlatformType == PlatformType.UNKNOWN || loginPlatformType == PlatformType.GUEST) {
            listener.onFailure(LoginError.INVALID_LOGIN_STATUS)
            return
        }
        val token = getActiveToken()?.accessToken
        if (token.isNullOrEmpty()) {
            listener.onFailure(LoginError.INVALID_LOGIN_STATUS)
            return
        }
        // The request runs on the IO dispatcher, and every listener call from this coroutine
        // happens on the main thread.
        launch(MSDKDispatchers.IO) {
            val result = BindApi.getPlatformBindingInfo(token)
            withContext(Dispatchers.Main) {
                if (result is Result.Failure) {
                    listener.onFailure(result.error)
                } else {
                    val data = (result as Result.Success).data
                    // A successful response can still carry an error text, which is reported as
                    // SERVER_ERROR with that text as the cause message.
                    if (data.error.isNullOrEmpty().not()) {
                        listener.onFailure(
                            CommonError.SERVER_ERROR.withCauseMessage(data.error)
                        )
                    } else {
                        listener.onSuccess(
                            data.boundedAccounts,
                            data.availablePlatforms
                        )
                    }
                }
            }
        }
    }
}
