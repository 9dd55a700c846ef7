/*
 * Wraps Google Play Games sign-in and Recall for one Activity, converting each Play Games Task
 * into a Result with suspendCancellableCoroutine. Each flow is a chain of steps in which any
 * Failure is passed on unchanged, so the first failing step's error is what the caller receives.
 * Saving runs a Play services check, fetches the active token, signs in, requests recall access,
 * then sends the token and session id to the server. Retrieval runs the same check, signs in and
 * requests recall access, then fetches tokens from the server and keeps only valid ones. Every
 * Play Games client is obtained from the Activity given to the constructor.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.googleplay.utils.await
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.pgs.api.PlayGamesApi
import com.ixtefen.sdk.android.login.pgs.model.RecallToken
import com.ixtefen.sdk.android.login.pgs.model.SaveTokenResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LegacyResponseCode
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.PlayGames
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PlayGamesRecallHandler(private val activity: Activity) {

    /**
     * Returns Result.SUCCESS only after the whole chain succeeds and the server response passes
     * the code and error check below.
     */
    suspend fun saveToken(): Result<String> {
        val tokenResult = when (val serviceState = GooglePlayServiceChecker.getServiceState()) {
            is Result.Success -> obtainActiveToken()
            is Result.Failure -> serviceState
        }
        val saveResult = when (tokenResult) {
            is Result.Success -> saveTokenToPGS(tokenResult.data.accessToken)
            is Result.Failure -> tokenResult
        }
        return when (saveResult) {
            is Result.Success -> {
                val tokenResponse = saveResult.data
                // Both conditions must hold, so a SUCCESS code that comes with a non-empty error
                // string still fails.
                if (tokenResponse.resultCode == LegacyResponseCode.SUCCESS && tokenResponse.error.isEmpty()) {
                    Result.SUCCESS
                } else {
                    // The cause message joins the code and the error text as "<code> ,<error>".
                    Result.Failure(
                        CommonError.SERVER_ERROR.withCauseMessage(
                            "${tokenResponse.resultCode} ," + tokenResponse.error,
                        )
                    )
                }
            }
            is Result.Failure -> saveResult
        }
    }

    /**
     * Fails with INVALID_TOKEN when no usable token is left, even if the server call itself
     * succeeded.
     */
    suspend fun retrieveTokens(): Result<List<RecallToken>> {
        val sessionResult = when (val serviceState = GooglePlayServiceChecker.getServiceState()) {
            is Result.Success -> getRecallSessionId()
            is Result.Failure -> serviceState
        }
        val tokensResult = when (sessionResult) {
            is Result.Success -> PlayGamesApi.retrieveTokens(sessionResult.data)
            is Result.Failure -> sessionResult
        }
        // Entries failing isValid are dropped before wrapping, e.g. three returned with one
        // invalid gives two RecallTokens.
        val recallTokens = when (tokensResult) {
            is Result.Success -> Result.Success(
                tokensResult.data.filter { it.isValid() }.map { RecallToken(it) }
            )
            is Result.Failure -> tokensResult
        }
        return when (recallTokens) {
            is Result.Success -> {
                // An empty list, whether the server returned none or all were filtered out,
                // becomes a failure here.
                if (recallTokens.data.isNotEmpty()) {
                    Result.Success(recallTokens.data)
                } else {
                    Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("no token found"))
                }
            }
            is Result.Failure -> recallTokens
        }
    }

    /**
     * Only the outcome is kept; the AuthenticationResult is discarded in favour of Result.SUCCESS.
     */
    suspend fun checkSignInState(): Result<String> {
        return when (val signInState = getSigninState()) {
            is Result.Success -> Result.SUCCESS
            is Result.Failure -> signInState
        }
    }

    /**
     * The player id is requested only once the current state is confirmed authenticated; this path
     * does not prompt a sign-in.
     */
    suspend fun getCurrentPlayerId(): Result<String> {
        return when (val signInState = getSigninState()) {
            is Result.Success -> PlayGames.getPlayersClient(activity).currentPlayerId.await()
            is Result.Failure -> signInState
        }
    }

    /**
     * Queries the current authentication state without starting a sign-in. A failed task maps to
     * UNKNOWN_ERROR carrying the exception, while a completed task reporting not authenticated
     * maps to INVALID_LOGIN_STATUS.
     */
    private suspend fun getSigninState(): Result<AuthenticationResult> {
        return suspendCancellableCoroutine {
            PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        if (task.result.isAuthenticated) {
                            Result.Success(task.result)
                        } else {
                            Result.Failure(LoginError.INVALID_LOGIN_STATUS)
                        }
                    } else {
                        Result.Failure(CommonError.UNKNOWN_ERROR.withCause(task.exception))
                    }.let { result ->
                        if (it.isActive) {
                            // The isActive check skips resuming a cancelled continuation, and the
                            // catch covers a state change between that check and resume.
                            try {
                                it.resume(result)
                            } catch (e: IllegalStateException) {
                                // already resumed or cancelled
                            }
                        }
                    }
                }
        }
    }

    /**
     * Each save performs its own sign-in and recall request before the server call.
     */
    private suspend fun saveTokenToPGS(accessToken: String): Result<SaveTokenResponse> {
        return when (val sessionResult = getRecallSessionId()) {
            is Result.Success -> PlayGamesApi.saveToken(accessToken, sessionResult.data)
            is Result.Failure -> sessionResult
        }
    }

    /**
     * A successful sign-in is required before recall access is requested, and a sign-in failure is
     * returned unchanged.
     */
    private suspend fun getRecallSessionId(): Result<String> {
        val signInResult = signIn()
        if (signInResult is Result.Failure) {
            return signInResult
        }
        return suspendCancellableCoroutine {
            PlayGames.getRecallClient(activity).requestRecallAccess()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val recallId = task.result.sessionId
                        // A successful task whose session id is empty fails with the same
                        // ACCESS_TOKEN_INVALID_GRANT error as a failed task.
                        if (recallId.isNotEmpty()) {
                            Result.Success(recallId)
                        } else {
                            Result.Failure(
                                LoginError.ACCESS_TOKEN_INVALID_GRANT.withCauseMessage(
                                    task.exception?.localizedMessage ?: "get RecallId failed"
                                )
                            )
                        }
                    } else {
                        Result.Failure(
                            LoginError.ACCESS_TOKEN_INVALID_GRANT.withCauseMessage(
                                task.exception?.localizedMessage ?: "get RecallId failed"
                            )
                        )
                    }.let { result ->
                        if (it.isActive) {
                            try {
                                it.resume(result)
                            } catch (e: IllegalStateException) {
                                // already resumed or cancelled
                            }
                        }
                    }
                }
        }
    }

    /**
     * Starts the interactive sign-in. A task error and a completed but unauthenticated result both
     * give LOGIN_FAILED with the same message, and the task exception is not attached.
     */
    suspend fun signIn(): Result<String> {
        return suspendCancellableCoroutine {
            PlayGames.getGamesSignInClient(activity).signIn()
                .addOnCompleteListener{ task ->
                    if (task.isSuccessful && task.result.isAuthenticated) {
                        Result.SUCCESS
                    } else {
                        Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage("PGS SignIn Failed"))
                    }.let { result ->
                        if (it.isActive) {
                            try {
                                it.resume(result)
                            } catch (e: IllegalStateException) {
                                // already resumed or cancelled
                            }
                        }
                    }
                }
        }
    }
}
