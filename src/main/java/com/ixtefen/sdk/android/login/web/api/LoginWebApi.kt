/*
 * Exchanges an authorization code for an auth token by posting a form to the OAuth host's token
 * exchange endpoint. The companion's exchangeTokenByCode is the entry point: it builds the
 * service, reads the device id, and passes only the code and device id. The interface defaults
 * fill in the grant type, redirect URI, channel source, app id and app key. The response then goes
 * through unwrap, all inside runCatchingError.
 */
package com.ixtefen.sdk.android.login.web.api

import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface LoginWebApi {

    @FormUrlEncoded
    @POST("/oauth/token/exchange")
    suspend fun exchangeTokenByCode(
        @Field("grant_type") grantType: String = "authorization_code",
        @Field("code") code: String,
        @Field("device_id") deviceId: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.getChannelSource(),
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(),
    ): Response<AuthTokenResponse>

    companion object {
        // Nothing is kept in the companion; each call asks RetrofitFactory for the OAuth host and
        // creates the service proxy again.
        private fun getRetrofit() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
            .create(LoginWebApi::class.java)

        suspend fun exchangeTokenByCode(
            code: String,
        ) = runCatchingError {
            val api = getRetrofit()
            // The device id is read before the request is sent and goes out as the device_id form
            // field.
            val deviceId = DeviceIdManager.getDeviceId()
            api.exchangeTokenByCode(code = code, deviceId = deviceId)
                .unwrap {
                    it
                }
        }
    }
}
