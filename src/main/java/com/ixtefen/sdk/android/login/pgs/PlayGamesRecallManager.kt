/*
 * Runs Play Games recall operations through a handler in coroutines on the activity's lifecycle
 * scope, which the class adopts as its own scope, and reports each result to a callback. Token
 * save and retrieval run on the IO dispatcher and then move to the main thread for the callback,
 * while the other handler calls run on the main thread throughout. Restoring a login validates a
 * recall token, stores it as the last login token, and then hands over to the account manager.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.pgs.model.RecallToken
import com.ixtefen.sdk.android.login.pgs.model.checkValidity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayGamesRecallManager(private val activity: Activity) : CoroutineScope by activity.lifecycleScope {
    private val handler = PlayGamesRecallHandler(activity)

    /**
     * Created only on first use, which happens when restoreLogin receives a valid token.
     */
    private val accountManager by lazy {
        AccountManager(activity)
    }

    fun saveToken(callback: Callback<String?>) {
        launch(MSDKDispatchers.IO) {
            val result = handler.saveToken()
            // Callbacks are invoked on the main thread, whatever thread the handler work finished
            // on.
            withContext(Dispatchers.Main.immediate) {
                callback.onResult(result)
            }
        }
    }

    fun retrieveToken(callback: Callback<List<RecallToken>?>) {
        launch(MSDKDispatchers.IO) {
            val result = handler.retrieveTokens()
            withContext(Dispatchers.Main.immediate) {
                callback.onResult(result)
            }
        }
    }

    /**
     * JvmOverloads gives Java callers an overload without the callback, and the default callback
     * discards the result.
     */
    @JvmOverloads
    fun restoreLogin(
        token: RecallToken,
        callback: Callback<String> = Callback {}
    ) {
        when (val result = token.checkValidity()) {
            is Result.Success -> {
                val authToken = AuthToken(token.accessToken, token.platform)
                authToken.openId = token.openId
                authToken.expiryTimeInSeconds = token.expiryTime
                // The token's creation time becomes the last inspection time.
                authToken.lastInspectTimeInSeconds = token.createTime
                authToken.primaryPlatform = token.primaryPlatform
                authToken.loginPlatform = token.loginPlatform
                //save token
                AccountManagerInternal.saveLastLoginToken(authToken)
                //trigger restore login flow
                accountManager.restoreLogin(callback)
            }

            is Result.Failure -> {
                // An invalid token is reported as it is, and nothing is saved or restored.
                callback.onResult(result)
            }
        }
    }

    fun checkSignInState(callback: Callback<String?>) {
        launch(Dispatchers.Main.immediate) {
            val result = handler.checkSignInState()
            callback.onResult(result)
        }
    }

    fun getCurrentPlayerId(callback: Callback<String?>) {
        launch(Dispatchers.Main) {
            val result = handler.getCurrentPlayerId()
            callback.onResult(result)
        }
    }

    fun signinPGS(callback: Callback<String?>) {
        launch(Dispatchers.Main) {
            val result = handler.signIn()
            callback.onResult(result)
        }
    }
}
