/*
 * Decides whether a saved login session's token can be reused, must be refreshed, or must be
 * checked by the server. verifyToken is the entry point and ends in one of three outcomes: it
 * reports the current status if the token was inspected recently, refreshes a token close to
 * expiry, or inspects it through LoginApi. When a refresh fails during verification, the token is
 * inspected instead. Results reach the OnLoginListener as session status changes. The session's
 * token is updated in place and saved through LoginSharedPref, so later calls see the new expiry
 * and inspection time. Coroutines run in the activity's lifecycle scope.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.handler.DefaultLoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginTokenVerifier(
    activity: Activity,
    private val invalidSession: (LoginSession) -> Unit
) : CoroutineScope by activity.lifecycleScope {

    /**
     * May be null if the factory has no Facebook refresher, and refreshToken then fails with
     * UNSUPPORTED_OPERATION.
     */
    private val facebookTokenRefresher: LoginTokenRefresher? by lazy {
        LoginHandlersFactory.getTokenRefresher(activity, PlatformType.FACEBOOK)
    }
    private val defaultLoginTokenRefresher: LoginTokenRefresher by lazy {
        DefaultLoginTokenRefresher(this)
    }

    fun verifyToken(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        // A session without a token returns silently and the listener is never called.
        val token = session.token ?: return
        val nowTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        // 1. inspect token if possible
        val idleInSeconds = nowTimeInSeconds - token.lastInspectTimeInSeconds
        // Example: an inspectTokenInterval of 3,600,000 ms is 3600 s, so a token last inspected
        // 1000 s ago skips inspection and reports the stored status unchanged.
        if (idleInSeconds <= TimeUnit.MILLISECONDS.toSeconds(MSDK.configs.inspectTokenInterval)) {
            Logger.d(
                "no need for another inspection - last ${
                    TimeUnit.SECONDS.toMinutes(
                        idleInSeconds
                    )
                } minutes ago"
            )
            // No need for another inspection
            listener.onSessionStatusChanged(session.status)
            return
        }
        // 2. refresh token if needed
        val remainSeconds = token.expiryTimeInSeconds - nowTimeInSeconds
        // Example: a refreshTokenInterval of 86,400,000 ms is 86400 s, so a token expiring in 3600
        // s is refreshed. A successful refresh reports TOKEN_AVAILABLE without inspecting. A
        // failed refresh ignores its error and inspects the current token.
        if (remainSeconds < 0 || remainSeconds < TimeUnit.MILLISECONDS.toSeconds(MSDK.configs.refreshTokenInterval)) {
            refreshToken(session, loginParams, listener) { inspectToken(session, loginParams, listener) }
        } else {
            // toHours truncates, so 5399 s remaining logs as 1 hour.
            Logger.d("${TimeUnit.SECONDS.toHours(remainSeconds)} hours until the token expires")
            inspectToken(session, loginParams, listener)
        }
    }

    private fun inspectToken(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        val token = session.token ?: return
        // Main.immediate keeps listener callbacks on the main thread, while the request itself
        // runs on the IO dispatcher.
        launch(Dispatchers.Main.immediate) {
            when (val result = withContext(MSDKDispatchers.IO) { LoginApi.inspectToken(token.accessToken) }) {
                is Result.Failure -> {
                    listener.onSessionStatusChanged(
                        LoginSessionStatus.CLOSED_WITH_ERROR,
                        result.error
                    )
                }
                is Result.Success -> {
                    val response = result.data
                    if (response.error.isNullOrEmpty()) {
                        // A response with platform 0 or an empty openId is treated as invalid even
                        // though it carries no error.
                        if (response.platform != 0 && response.openId.isNotEmpty()) {
                            val openId = response.openId
                            // A null openId becomes an empty string, which never equals the
                            // non-empty openId checked above, so such tokens are closed with an
                            // error.
                            val tokenOpenId = token.openId ?: ""
                            if (tokenOpenId != openId) {
                                listener.onSessionStatusChanged(
                                    LoginSessionStatus.CLOSED_WITH_ERROR,
                                    CommonError.INVALID_PARAMETERS.withCauseMessage("open ID does not match when inspect token")
                                )
                            } else {
                                // Mutates the same token object the session holds, and resets the
                                // inspection time so the next verifyToken within the interval
                                // skips the server call.
                                token.apply {
                                    this.expiryTimeInSeconds = response.expiryTimeInSeconds
                                    lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                                }
                                LoginSharedPref.build(loginParams).saveToken(token)
                                listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE)
                            }
                            Logger.i("verify the open id $tokenOpenId $openId")
                        } else {
                            listener.onSessionStatusChanged(
                                LoginSessionStatus.CLOSED_WITH_ERROR,
                                CommonError.INVALID_PARAMETERS.withCauseMessage("platform ${response.platform} openId ${response.openId}")
                            )
                        }
                    } else {
                        // Reached only when the error string is non-null and non-empty.
                        handleInspectTokenError(response.error!!, session, loginParams, listener)
                    }
                }
            }
        }
    }

    /**
     * Maps an inspection error string to a session outcome. Only invalid_grant, error_token and
     * error_token_session trigger a refresh attempt. Any other string closes the session with its
     * mapped error, or with INVALID_TOKEN if TokenErrorReason has no mapping.
     */
    internal fun handleInspectTokenError(error: String, session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        Logger.w("inspection error $error")
        val inspectionError = TokenErrorReason.toError(error) ?: LoginError.INVALID_TOKEN
        if (error == "invalid_grant" || error == "error_token" || error == "error_token_session") {
            // Invalid grant, try to refresh the token then
            refreshToken(session, loginParams, listener) { refreshError ->
                invalidSession(session)
                // UNSUPPORTED_OPERATION means no refresher exists for this platform, so the
                // inspection error is reported instead as the more useful reason.
                val finalError =
                    if (refreshError.code == CommonError.UNSUPPORTED_OPERATION.code) inspectionError else refreshError
                listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, finalError)
            }
        } else {
            listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, inspectionError)
        }
    }

    private fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener,
        onFailed: (MSDKError) -> Unit
    ) {
        Logger.d("refresh token")
        // Facebook sessions use the lazily built platform refresher. Garena, guest and
        // mobile-number sessions share the default refresher, and every other platform has none.
        val tokenRefresher: LoginTokenRefresher? = when {
            session.matchToken(PlatformType.FACEBOOK) -> facebookTokenRefresher
            session.matchToken(PlatformType.GARENA) ||
                    session.matchToken(PlatformType.GUEST) ||
                    session.matchToken(PlatformType.MOBILE_NUMBER) -> defaultLoginTokenRefresher
            else -> null
        }
        if (tokenRefresher != null) {
            // The result arrives through a callback, so success and failure may be handled after
            // this method returns.
            tokenRefresher.refreshToken(session, loginParams) { refresh ->
                when (refresh) {
                    is Result.Success -> {
                        val token = refresh.data
                        val newStatus = LoginSessionStatus.TOKEN_AVAILABLE
                        // The refreshed token is saved before the session is updated and the
                        // listener notified, so storage already holds it when the status change is
                        // seen.
                        LoginSharedPref.build(loginParams).saveToken(token)
                        session.apply {
                            this.token = token
                            this.status = newStatus
                        }
                        listener.onSessionStatusChanged(newStatus)
                    }
                    is Result.Failure -> {
                        onFailed(refresh.error)
                    }
                }
            }
        } else {
            // Called synchronously, so the onFailed fallback runs before refreshToken returns.
            onFailed(CommonError.UNSUPPORTED_OPERATION)
        }
    }

}
