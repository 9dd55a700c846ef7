/*
 * Opens the Garena login screen and reports its outcome to the handler's callback, converted
 * through LoginWebAuthActivity.handleActivityResult in the launcher's lambda. The companion also
 * has a coroutine helper that trades a Garena user token for the SDK's AuthToken, and it needs no
 * handler instance. The helper runs the API call on the IO dispatcher, then passes either the
 * failure or the converted token to the callback it was given.
 */
package com.ixtefen.sdk.android.login.garena

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.garena.api.GarenaLoginApi
import com.ixtefen.sdk.android.login.garena.ui.GarenaAuthActivity
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import kotlinx.coroutines.withContext

class GarenaAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : LoginAuthHandler(activity) {

    /**
     * The launcher is registered during construction, so the handler has to be created before the
     * caller is started.
     */
    private val webActivityResultLauncher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        callback?.onResult(LoginWebAuthActivity.handleActivityResult(it))
    }

    override fun authorize(loginParams: LoginParams) {
        Logger.d("Start Garena login")
        val intent = Intent().setClass(activity, GarenaAuthActivity::class.java)
        intent.putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
        webActivityResultLauncher.launch(intent)
    }

    companion object {
        suspend fun exchangeGarenaToken(
            userToken: String?,
            platformType: Int,
            callback: Callback<AuthToken>?
        ) {
            // withContext resumes on the caller's context, so the callback runs there and not on
            // the IO dispatcher.
            val result = withContext(MSDKDispatchers.IO) {
                GarenaLoginApi.exchangeGarenaToken(userToken)
            }

            // A failure keeps its error after it passes through withCauseMessage(null). With a
            // null callback, both outcomes are dropped.
            when (result) {
                is Result.Failure -> callback?.onResult(Result.Failure(result.error.withCauseMessage(null)))
                is Result.Success -> {
                    // toAuthToken receives the platform type and the LoginError code that it is
                    // handed for the exchange.
                    val newResult = result.data.toAuthToken(
                        platformType,
                        LoginError.ACCESS_TOKEN_EXCHANGE_FAILED
                    )
                    callback?.onResult(newResult)
                }
            }
        }

    }
}
