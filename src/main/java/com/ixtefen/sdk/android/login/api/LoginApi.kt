/*
 * Declares the Retrofit endpoints on the OAuth host for refreshing, inspecting and revoking tokens
 * and for listing login platforms, plus companion wrappers that callers use instead of the
 * interface. Each wrapper builds a service through getRetrofit, runs the call inside
 * runCatchingError and returns a Result, reshaping the success value where needed.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginPlatformResponse
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface LoginApi {
    companion object {
        private const val REFRESH_TOKEN = "/oauth/token/refresh"
        private const val INSPECT_TOKEN = "/oauth/token/inspect"

        /**
         * Calls create on every invocation, so each wrapper call gets its own service proxy from
         * the Retrofit instance RetrofitFactory returns for ApiHostType.OAUTH.
         */
        internal fun getRetrofit(): LoginApi {
            return RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LoginApi::class.java)
        }

        fun securityApis(): List<String> = listOf(REFRESH_TOKEN, INSPECT_TOKEN)

        suspend fun refreshToken(refreshToken: String): Result<AuthTokenResponse> = runCatchingError {
            getRetrofit().refreshToken(refreshToken = refreshToken).unwrap({ it }, null)
        }

        suspend fun inspectToken(accessToken: String): Result<AuthTokenResponse> = runCatchingError {
            getRetrofit().inspectToken(accessToken = accessToken).unwrap({ it }, null)
        }

        /**
         * A successful response's body is dropped and replaced by the shared Result.SUCCESS value;
         * a Failure is returned as runCatchingError produced it.
         */
        suspend fun logout(accessToken: String, refreshToken: String): Result<String> =
            when (val result = runCatchingError {
                getRetrofit().logout(accessToken = accessToken, refreshToken = refreshToken)
                    .unwrap({ it }, null)
            }) {
                is Result.Success -> Result.SUCCESS
                is Result.Failure -> result
            }

        /**
         * Narrows the LoginPlatformResponse to its platforms list, so callers receive only the Int
         * values; failures pass through unchanged.
         */
        suspend fun getAvailableLoginPlatforms(): Result<List<Int>> {
            // transform() unwraps the DataResponse payload
            return when (val result = runCatchingError {
                getRetrofit().getLoginPlatforms().unwrap({ it }, null)
            }.transform()) {
                is Result.Success -> Result.Success(result.data.platforms)
                is Result.Failure -> result
            }
        }
    }

    /**
     * appId and grantType have defaults, so the companion passes only refreshToken by name; the
     * default appId is read from MetaDataProvider.appIdInt on each call.
     */
    @FormUrlEncoded
    @POST(REFRESH_TOKEN)
    suspend fun refreshToken(
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String = "refresh_token",
    ): Response<AuthTokenResponse>

    @GET(INSPECT_TOKEN)
    suspend fun inspectToken(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("token") accessToken: String,
    ): Response<AuthTokenResponse>

    /**
     * Both tokens go out as query parameters of a GET request; the Unit body holds no data, which
     * is why the wrapper substitutes Result.SUCCESS.
     */
    @GET("/oauth/logout")
    suspend fun logout(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String,
    ): Response<Unit>

    @GET("/api/v1/login/platforms")
    suspend fun getLoginPlatforms(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<LoginPlatformResponse>>
}
