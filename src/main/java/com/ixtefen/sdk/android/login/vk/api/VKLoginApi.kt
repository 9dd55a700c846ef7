/*
 * Exchanges a VK access token for the SDK's own auth token through a form-encoded POST to the
 * OAuth host. The companion's exchangeVKToken adds the device id, calls the Retrofit method and
 * turns the HTTP response into a Result with unwrap. Because this runs inside runCatchingError, a
 * thrown error becomes a Failure instead of escaping. Redirect URI, source, client id and secret
 * come from parameter defaults that are read from LoginConstants and MetaDataProvider on each
 * call.
 */
package com.ixtefen.sdk.android.login.vk.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface VKLoginApi {
    companion object {
        /**
         * The getter runs on every access, so each exchange looks up the Retrofit instance again
         * and creates a new service proxy from it.
         */
        private val retrofit: VKLoginApi
            get() = RetrofitFactory
                .getRetrofit(ApiHostType.OAUTH)
                .create(VKLoginApi::class.java)

        suspend fun exchangeVKToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse> = runCatchingError {
            val response = retrofit.exchangeVKToken(
                userToken = userToken,
                grant = grant,
                scenario = scenario,
                deviceId = DeviceIdManager.getDeviceId()
            )
            response.unwrap()
        }
    }

    /**
     * Same fields as the Facebook exchange, with the VK access token.
     */
    @FormUrlEncoded
    @POST("/oauth/token/vk/exchange")
    suspend fun exchangeVKToken(
        @Field("vk_access_token") userToken: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.appKey,
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String
    ): Response<AuthTokenResponse>
}
