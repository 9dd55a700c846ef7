/*
 * Declares the Retrofit endpoint that exchanges a Garena authorization code for an OAuth token,
 * plus a companion wrapper that returns a Result. Callers supply only the code. The other form
 * fields come from defaults, which are read from LoginConstants and MetaDataProvider on each call.
 */
package com.ixtefen.sdk.android.login.garena.api

import com.ixtefen.sdk.android.Result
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

/**
 * @suppress
 * Interface for handling Garena Login API.
 */
interface GarenaLoginApi {

    @FormUrlEncoded
    @POST("/oauth/token/exchange")
    suspend fun exchangeGarenaToken(
        @Field("grant_type") grantType: String = "authorization_code",
        @Field("code") userToken: String?,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.getChannelSource(),
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey()
    ): Response<AuthTokenResponse>

    companion object {
        // Because this is a getter, each access asks RetrofitFactory for the OAUTH host and
        // creates a new service proxy.
        private val retrofit: GarenaLoginApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
                .create(GarenaLoginApi::class.java)

        suspend fun exchangeGarenaToken(userToken: String?): Result<AuthTokenResponse> {
            // runCatchingError turns thrown errors into a Result. unwrap then takes the body out
            // of the response.
            return runCatchingError {
                val api = retrofit
                api.exchangeGarenaToken(userToken = userToken).unwrap()
            }
        }
    }

}
