/*
 * Drives LINE login for the SDK. authorize opens the LINE login screen through an activity-result
 * launcher. onActivityResult then turns the returned intent into either a token exchange or a
 * failure Result sent to the inherited callback. The launcher is registered when the handler is
 * built, so construction must happen before the caller starts, as androidx requires for
 * registerForActivityResult. A successful login passes the LINE access token to exchangeToken with
 * a lambda that calls the SDK's own LINE exchange API, while cancel and error responses map to
 * USER_CANCELLED and LOGIN_FAILED.
 */
package com.ixtefen.sdk.android.login.line

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.ixtefen.sdk.android.login.line.api.LineLoginApi as MSDKLineLoginApi

class LineAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ThirdPartyAuthHandler(activity), ActivityResultCallback<ActivityResult> {

    /**
     * This handler is registered as the callback, so every result from the LINE screen comes back
     * through onActivityResult.
     */
    private val launcher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        this
    )

    override val platformType = PlatformType.LINE

    override fun authorize(loginParams: LoginParams) {
        // Only the PROFILE scope is requested, and the channel id comes from MetaDataProvider.
        val result = launcher.launchSafely(
            LineLoginApi.getLoginIntent(
                activity,
                MetaDataProvider.lineChannelId,
                LineAuthenticationParams.Builder()
                    .scopes(listOf(Scope.PROFILE))
                    .build()
            )
        )
        // A launch that succeeds reports nothing here, and the outcome arrives later in
        // onActivityResult.
        if (result is Result.Failure) {
            callback?.onResult(result)
        }
    }

    override suspend fun clearThirdPartySession() = LineUnAuthHandler().unAuthorize()

    override fun onActivityResult(activityResult: ActivityResult) {
        val result = LineLoginApi.getLoginResultFromIntent(activityResult.data)
        when (result.responseCode) {
            LineApiResponseCode.SUCCESS -> {
                // A null credential, a null token or an empty token string all fall through to the
                // INVALID_TOKEN failure below.
                result.lineCredential?.accessToken?.tokenString?.takeIf {
                    it.isNotEmpty()
                }?.let { token ->
                    Logger.d("line login success")
                    // Exchange the LINE access token for an SDK auth token
                    exchangeToken(token) { lineToken, grant, scenario ->
                        MSDKLineLoginApi.exchangeLineToken(lineToken, grant, scenario.value)
                    }
                } ?: Logger.d("Line access token is null or empty").also {
                    callback?.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("Line access token is null or empty")))
                }
            }

            LineApiResponseCode.CANCEL -> {
                Logger.d("Line login canceled").also {
                    callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
                }
            }

            else -> {
                // The text of the LINE error data becomes the cause message of the LOGIN_FAILED
                // error.
                val errorMessage = result.errorData.toString()
                Logger.d("Line login failed: $errorMessage").also {
                    callback?.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage(errorMessage)))
                }
            }
        }
    }
}
