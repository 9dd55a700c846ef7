/*
 * Declares the Retrofit endpoints on the OAuth host for reading an app's platform binding info and
 * for exchanging a guest session for a regular token. The companion helpers are the entry points:
 * each one builds the service and runs the request inside runCatchingError, so callers get a
 * Result back. The exchange helper also converts the server's error strings into LoginError or
 * CommonError values.
 */
package com.ixtefen.sdk.android.bind.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.bind.model.BindPlatformInfoResponse
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface BindApi {

    companion object {
        /**
         * A new service proxy is created through create on every helper call.
         */
        private fun getRetrofit(): BindApi {
            return RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(BindApi::class.java)
        }

        suspend fun getPlatformBindingInfo(
            accessToken: String
        ): Result<BindPlatformInfoResponse> {
            return runCatchingError {
                // Only the token is passed here, so app_id takes the default argument value from
                // MetaDataProvider.
                val response = getRetrofit().getPlatformBindingInfo(accessToken = accessToken)
                response.unwrap()
            }
        }

        suspend fun exchangeGuestToken(
            token: AuthToken,
            guestToken: AuthToken
        ): Result<AuthTokenResponse> {
            // The transform lambda maps it.error. For example, error_open_id and error_params both
            // become INVALID_PARAMETERS, and error_server or any unlisted string becomes
            // SERVER_ERROR.
            return runCatchingError {
                val response =
                    getRetrofit().exchangeGuestToken(
                        ExchangeGuestTokenRequestParam(
                            guestToken.openId ?: "",
                            token.accessToken
                        )
                    )
                response.unwrap()
            }.transform {
                // Map server error codes to SDK errors
                when (it.error) {
                    "error_account_not_swapped" -> LoginError.ACCOUNT_NOT_SWAPPED
                    "error_token" -> LoginError.INVALID_TOKEN
                    "error_open_id" -> CommonError.INVALID_PARAMETERS
                    "error_params" -> CommonError.INVALID_PARAMETERS
                    "error_server" -> CommonError.SERVER_ERROR
                    else -> CommonError.SERVER_ERROR
                }
            }
        }
    }

    @POST("/api/v1/oauth/guest/swap:exchange_session")
    suspend fun exchangeGuestToken(
        @Body body: ExchangeGuestTokenRequestParam
    ): Response<DataResponse<AuthTokenResponse>>

    /**
     * The query uses the integer form getAppIdInt, while the exchange body uses getAppId.
     */
    @GET("/bind/app/platform/info/get")
    suspend fun getPlatformBindingInfo(
        @Query("app_id") appId: Int = MetaDataProvider.getAppIdInt(),
        @Query("access_token") accessToken: String
    ): Response<BindPlatformInfoResponse>
}
