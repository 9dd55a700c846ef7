/*
 * Exchanges a LINE access token for an SDK auth token by posting a form to the OAUTH host. The
 * companion function is the entry point: it builds the Retrofit proxy and wraps the call, so
 * failures come back as a Result instead of being thrown.
 */
package com.ixtefen.sdk.android.login.line.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LineLoginApi {

    companion object {
        /**
         * A getter, so each access asks RetrofitFactory again and creates a fresh proxy.
         */
        private val retrofit
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LineLoginApi::class.java)

        suspend fun exchangeLineToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse> = runCatchingError {
            retrofit.exchangeLineToken(
                userToken,
                grant = grant,
                scenario = scenario
            ).unwrap { it }
        }
    }

    /**
     * client_id falls back to the app id from metadata and version to the fixed protocol version
     * when the companion omits them.
     */
    @FormUrlEncoded
    @POST("/oauth/token/line/exchange")
    suspend fun exchangeLineToken(
        @Field("line_access_token") userToken: String,
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("version") version: String = "v2.1"
    ): Response<AuthTokenResponse>
}
