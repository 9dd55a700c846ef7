/*
 * Runs VK login through VKAuthManager and passes the VK access token it returns to exchangeToken.
 * requestExchangeToken posts that token to VKLoginApi, and clearing the session goes through
 * VKUnAuthHandler.
 */
package com.ixtefen.sdk.android.login.vk

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.vk.api.VKLoginApi
import com.ixtefen.sdk.android.model.PlatformType

class VKAuthHandler(activity: Activity) : ThirdPartyAuthHandler(activity) {

    /**
     * Must match VKLoginComponent.supportPlatformTypes and the LoginParams(5) default in
     * VKAuthManager.login.
     */
    override val platformType: Int = PlatformType.VK

    /**
     * A VK token goes on to the server token exchange; failures go straight to the callback.
     */
    private val vkAuthManager = VKAuthManager(activity).apply {
        // this@VKAuthHandler is needed here: inside apply, a bare callback would mean the
        // manager's own callback.
        callback = Callback { result ->
            when (result) {
                is Result.Success -> exchangeToken(result.data.accessToken)
                is Result.Failure -> this@VKAuthHandler.callback?.onResult(result)
            }
        }
    }

    override fun authorize(loginParams: LoginParams) {
        vkAuthManager.login(loginParams)
    }

    /**
     * Clearing the session is the same as VKUnAuthHandler's logout, which always reports true.
     */
    override suspend fun clearThirdPartySession(): Boolean {
        return VKUnAuthHandler().unAuthorize()
    }

    /**
     * Only the token string from the params is sent, together with the scenario's server value.
     */
    override suspend fun requestExchangeToken(
        tokenParams: StringTokenParams,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        return VKLoginApi.exchangeVKToken(tokenParams.token, grant, scenario.value)
    }
}
