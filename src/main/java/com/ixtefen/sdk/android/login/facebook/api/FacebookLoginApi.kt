/*
 * Exchanges a Facebook access token for the SDK's own auth token through a form-encoded POST to
 * the OAuth host. Callers use the companion's exchangeFacebookToken, which gets a Retrofit proxy
 * of this interface, adds the current device id and hands the call to the suspend endpoint below.
 * The response is unwrapped inside runCatchingError, so the caller gets a Result. The endpoint's
 * default arguments fill the redirect URI, channel source, client id and client secret from
 * constants and app metadata.
 */
package com.ixtefen.sdk.android.login.facebook.api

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

internal interface FacebookLoginApi {
    companion object {
        /**
         * This getter has no backing field, so each access asks RetrofitFactory for the OAuth-host
         * Retrofit and creates a new proxy from it.
         */
        private val retrofit: FacebookLoginApi
            get() = RetrofitFactory
                .getRetrofit(ApiHostType.OAUTH)
                .create(FacebookLoginApi::class.java)

        suspend fun exchangeFacebookToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse> = runCatchingError {
            // Only the named arguments are passed here, so redirectUri, source, clientId and
            // clientSecret keep their defaults.
            val response = retrofit.exchangeFacebookToken(
                userToken = userToken,
                grant = grant,
                scenario = scenario,
                deviceId = DeviceIdManager.getDeviceId()
            )
            // unwrap turns the Retrofit response into the block's value. runCatchingError builds
            // the Result from that value or from whatever the call or unwrap throws.
            response.unwrap()
        }
    }

    @FormUrlEncoded
    @POST("/oauth/token/facebook/exchange")
    suspend fun exchangeFacebookToken(
        @Field("facebook_access_token") userToken: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.appKey,
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String
    ): Response<AuthTokenResponse>
}
