/*
 * Facebook login handler for the ThirdPartyAuthHandler flow. authorize hands the login to
 * FacebookAuthManager. When Facebook reports success, the access token string goes to
 * exchangeToken, and failures go straight to the handler's callback. requestExchangeToken forwards
 * the token to FacebookLoginApi, and clearThirdPartySession logs out through
 * FacebookUnAuthHandler.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.facebook.FacebookSdk
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.PlatformType

class FacebookAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ThirdPartyAuthHandler(activity) {

    override val platformType: Int = PlatformType.FACEBOOK

    private val facebookAuthManager: FacebookAuthManager =
        FacebookAuthManager(activity, activityResultCaller)

    /**
     * This block reads facebookAuthManager, so the property declaration must stay above it.
     * Setting the callback here means it is in place before authorize can trigger a login.
     */
    init {
        facebookAuthManager.setCallback { result ->
            when (result) {
                is Result.Success -> {
                    exchangeToken(result.data.token)
                }
                is Result.Failure -> {
                    callback?.onResult(result)
                }
            }
        }
    }

    override fun authorize(loginParams: LoginParams) {
        Logger.i("FB graph api version: ${FacebookSdk.getGraphApiVersion()}")
        facebookAuthManager.login(loginParams)
    }

    /**
     * A fresh FacebookUnAuthHandler is created for each call, and its boolean result is returned
     * unchanged.
     */
    override suspend fun clearThirdPartySession(): Boolean {
        return FacebookUnAuthHandler().unAuthorize()
    }

    override suspend fun requestExchangeToken(
        tokenParams: ThirdPartyAuthHandler.StringTokenParams,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {

        // grant and scenario.value are passed through as given; only the token string is taken
        // from tokenParams.
        return FacebookLoginApi.exchangeFacebookToken(tokenParams.token, grant, scenario.value)
    }
}
