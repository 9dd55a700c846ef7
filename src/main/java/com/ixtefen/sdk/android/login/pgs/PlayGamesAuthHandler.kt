/*
 * Signs a user in to Play Games and turns that sign-in into a server auth code, which is exchanged
 * for an SDK auth token. authorize first checks that Google Play services are available and that a
 * Play Games app id is present. It then asks whether the player is already authenticated and falls
 * back to interactive signIn if not; both successful paths continue in requestAuthToken. Each step
 * completes asynchronously through Task listeners, and any failure ends the chain by reporting a
 * Result.Failure to the nullable callback, so nothing is reported when the callback is null.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.pgs.api.PlayGamesApi
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.Task

class PlayGamesAuthHandler(activity: Activity) : ThirdPartyAuthHandler(activity) {

    /**
     * The client is built lazily on first access, so it is only created after the service and app
     * id checks have passed.
     */
    private val gamesSignInClientDelegate by lazy { PlayGames.getGamesSignInClient(activity) }

    private val gamesSignInClient get() = gamesSignInClientDelegate

    override val platformType: Int = PlatformType.GOOGLE_PLAY_GAMES

    override fun authorize(loginParams: LoginParams) {
        val serviceState = GooglePlayServiceChecker.getServiceState()
        if (serviceState is Result.Failure) {
            callback?.onResult(serviceState)
        } else if (MetaDataProvider.hasGooglePlayGameAppId()) {
            // A failed isAuthenticated task is treated as not authenticated, so it leads to the
            // interactive login instead of an error.
            gamesSignInClient.isAuthenticated.addOnCompleteListener { isAuthenticatedTask: Task<AuthenticationResult> ->
                val isAuthenticated = (isAuthenticatedTask.isSuccessful
                        && isAuthenticatedTask.result.isAuthenticated)
                if (isAuthenticated) {
                    requestAuthToken()
                } else {
                    login()
                }
            }
        } else {
            val error = "Google Play Games app id is invalid"
            Logger.e(error)
            callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(error)))
        }
    }

    /**
     * No Play Games session is cleared here; true is returned unconditionally.
     */
    override suspend fun clearThirdPartySession(): Boolean {
        return true
    }

    private fun login() {
        Logger.d("Request Play Games login")

        // Success needs both a successful task and an authenticated result. Otherwise LOGIN_FAILED
        // carries the exception message, which is null when the task succeeded but the player was
        // not authenticated.
        gamesSignInClient.signIn().addOnCompleteListener { loginTask: Task<AuthenticationResult> ->
            if (loginTask.isSuccessful && loginTask.result.isAuthenticated) {
                requestAuthToken()
            } else {
                callback?.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage(loginTask.exception?.localizedMessage)))
            }
        }
    }

    // Requests a server auth code for the configured client id and exchanges it for an auth token.
    private fun requestAuthToken() {
        val clientId: String = MetaDataProvider.getGooglePlayGamesClientId()
        // An empty client id ends the chain with INVALID_PARAMETERS before any server access
        // request is made.
        if (clientId.isNotEmpty()) {
            Logger.d("Request Play Games OAuth token")
            // false means no refresh token is forced; a successful task yields the server auth
            // code that is passed to exchangeToken.
            gamesSignInClient.requestServerSideAccess(clientId, false).addOnCompleteListener { tokenTask: Task<String> ->
                if (tokenTask.isSuccessful) {
                    val token = tokenTask.result
                    Logger.d("Got google play games token")
                    exchangeToken(token)
                } else {
                    callback?.onResult(
                        Result.Failure(
                            LoginError.INVALID_LOGIN_STATUS
                                .withCauseMessage(tokenTask.exception?.localizedMessage)
                        )
                    )
                }
            }
        } else {
            val error = "Google Play Games Client Id is invalid"
            Logger.e(error)
            callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(error)))
        }
    }

    override suspend fun requestExchangeToken(
        tokenParams: StringTokenParams,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        // Sends the server auth code, the grant flag and scenario.value to the Play Games exchange
        // endpoint, and returns its Result as is.
        return PlayGamesApi.exchangeGooglePlayGamesToken(tokenParams.token, grant, scenario.value)
    }
}
