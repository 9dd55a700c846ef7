/*
 * Turns the redirect URL reached at the end of a web login into an AuthToken in two steps.
 * parseRedirectUrl pulls out the code query parameter, and LoginWebApi.exchangeTokenByCode trades
 * that code for a token response on the IO dispatcher. getToken runs in the supplied coroutine
 * scope and stops at the first failing step, passing that step's error to the callback, so each
 * call reports at most one result.
 */
package com.ixtefen.sdk.android.login.web

import android.net.Uri
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.api.LoginWebApi
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LoginWebRedirectUriParser(
    coroutineScope: CoroutineScope
) : CoroutineScope by coroutineScope {

    fun getToken(url: String, platformType: Int, callback: Callback<AuthToken>) {
        // Main.immediate runs the parsing at once if the caller is already on the main thread.
        // Every onResult call happens on the main thread, including the one after withContext
        // returns.
        launch(Dispatchers.Main.immediate) {
            val codeResult = parseRedirectUrl(url)
            if (codeResult is Result.Failure) {
                callback.onResult(Result.Failure(codeResult.error))
                return@launch
            }

            val tokenResponseResult = withContext(MSDKDispatchers.IO) {
                LoginWebApi.exchangeTokenByCode((codeResult as Result.Success).data)
            }
            if (tokenResponseResult is Result.Failure) {
                callback.onResult(Result.Failure(tokenResponseResult.error))
                return@launch
            }
            // The platform type and LoginError.ACCESS_TOKEN_EXCHANGE_FAILED are passed on for the
            // response-to-token conversion to use.
            callback.onResult(
                (tokenResponseResult as Result.Success).data.toAuthToken(
                    platformType = platformType,
                    loginError = LoginError.ACCESS_TOKEN_EXCHANGE_FAILED
                )
            )
        }
    }

    /**
     * Example: "?code=abc" gives Success("abc"), and "?error=access_denied" with no code gives
     * USER_BANNED. An empty code or any other error gives INVALID_PARAMETERS. A code wins over an
     * error parameter because it is checked first.
     */
    private fun parseRedirectUrl(url: String): Result<String> {
        // A parse exception becomes null, so it ends as INVALID_PARAMETERS with a cause message
        // instead of throwing inside the coroutine.
        val uri = runCatching {
            Uri.parse(url)
        }.getOrNull()
        if (uri == null) {
            return Result.Failure(
                CommonError.INVALID_PARAMETERS.withCauseMessage("Redirect url parse failed")
            )
        }
        val code = uri.getQueryParameter("code")
        if (!code.isNullOrEmpty()) {
            Logger.d("parseAuthorizeUrl success")
            return Result.Success(code)
        }

        Logger.w("parseAuthorizeUrl failed", false)
        val error = uri.getQueryParameter("error")
        // A denied authorization is reported as a banned user
        if (!error.isNullOrEmpty() && error == "access_denied") {
            return Result.Failure(LoginError.USER_BANNED)
        }
        return Result.Failure(CommonError.INVALID_PARAMETERS)
    }
}
