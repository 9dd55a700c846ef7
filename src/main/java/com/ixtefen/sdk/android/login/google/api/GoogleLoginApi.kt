/*
 * Declares the Retrofit form POST that trades a Google server auth code for an SDK token. A
 * companion wrapper runs it inside runCatchingError and returns a Result.
 */
package com.ixtefen.sdk.android.login.google.api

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

internal interface GoogleLoginApi {

    /**
     * Exchange a Google server auth code for an auth token; same fields as the Play Games
     * exchange.
     */
    @FormUrlEncoded
    @POST("/oauth/token/google/exchange")
    suspend fun exchangeGoogleToken(
        @Field("google_auth_code") userToken: String,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL
    ): Response<AuthTokenResponse>

    companion object {
        // Each access creates a new service from the Retrofit instance for the OAuth host.
        private val api: GoogleLoginApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(GoogleLoginApi::class.java)

        // Callers give only the code, the grant flag and the scenario. Client ID, source and
        // redirect URI come from the interface defaults, and the device ID comes from
        // DeviceIdManager.
        suspend fun exchangeGoogleToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse> = runCatchingError {
            // Named arguments are needed because the defaulted fields sit between the required
            // ones.
            api.exchangeGoogleToken(
                userToken = userToken,
                grant = grant,
                scenario = scenario,
                deviceId = DeviceIdManager.getDeviceId()
            ).unwrap { it }
        }
    }
}
