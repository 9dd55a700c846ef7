/*
 * Finishes a Garena web login from its redirect URL: an authorization code found in the URL is
 * exchanged for a token in a coroutine tied to the activity's lifecycle, otherwise the URL's error
 * value is mapped to a login error, and both paths end in onResult.
 */
package com.ixtefen.sdk.android.login.garena.ui

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.garena.GarenaAuthHandler
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal abstract class BaseGarenaLoginActivity : LoginWebAuthActivity() {

    override fun authorize(url: String, platformType: Int) {
        val code = "code="
        val index = url.indexOf(code)
        // Requires a non-empty value after "code=", which runs to the end of the URL;
        // "cb?code=abc" yields "abc", while a URL ending in "code=" takes the failure branch.
        if (index != -1 && index + code.length < url.length) {
            val authCode = url.substring(index + code.length)
            Logger.d("onAuthSuccess-user")
            //after login web always invoke exchangeGarenaToken()
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                GarenaAuthHandler.exchangeGarenaToken(
                    authCode,
                    platformType,
                    Callback { onResult(it) }
                )
            }
        } else {
            //登录失败
            Logger.w("onAuthFailed-failed")
            val errorKey = "error="
            val index = url.indexOf(errorKey)
            // Null when "error=" is absent or has nothing after it; only an exact "access_denied"
            // becomes USER_BANNED, and everything else, null included, becomes INVALID_PARAMETERS.
            val error = if (index >= 0 && index + errorKey.length < url.length) {
                url.substring(index + errorKey.length)
            } else {
                null
            }
            onResult(
                when (error) {
                    "access_denied" -> LoginError.USER_BANNED
                    else -> CommonError.INVALID_PARAMETERS
                }
            )
        }
    }
}
