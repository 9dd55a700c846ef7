/*
 * Calls the guest OAuth endpoints, granting a token for an existing guest and registering a new
 * guest. The companion functions are the entry points. Each one builds a DataDome-wrapped service
 * from an OAuth Retrofit and runs the call on the IO dispatcher. The result is wrapped by
 * runCatchingError and then passed through transform. Registration goes through the body-signing
 * Retrofit, while the token grant uses the general one.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.datadome.DataDomeApiManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.BodySignatureProvider
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

interface GuestApi {

    @POST("/api/v2/oauth/guest/token:grant")
    suspend fun grantGuestToken(
        @Body request: GuestGrantRequest,
    ): Response<DataResponse<AuthTokenResponse>>

    @POST("/api/v2/oauth/guest:register")
    suspend fun registerGuest(
        @Body request: GuestRegisterRequest
    ): Response<DataResponse<GuestRegisterResponse>>

    companion object {

        private fun getGeneralRetrofit(): Retrofit {
            return RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
        }

        private fun getSignatureRetrofit(): Retrofit {
            return RetrofitFactory.createSignatureRetrofit(ApiHostType.OAUTH, BodySignatureProvider())
        }

        // A new DataDome-wrapped Retrofit and GuestApi instance are built on every call.
        // GuestDataDomeListener receives the async coroutine's own scope, which ties it to this
        // single request. The block's outcome is awaited and then wrapped by runCatchingError into
        // a Result.
        suspend fun <R> requestWithDataDome(
            retrofit: Retrofit,
            block: suspend (GuestApi) -> R
        ): Result<R> {
            return runCatchingError {
                coroutineScope {
                    async(MSDKDispatchers.IO) {
                        block(
                            DataDomeApiManager.buildDataDomeRetrofit(
                                retrofit = retrofit,
                                dataDomeListener = GuestDataDomeListener(this),
                            ).create(GuestApi::class.java)
                        )
                    }.await()
                }
            }
        }

        suspend fun grantGuestToken(uid: String, password: String): Result<AuthTokenResponse> {
            val response = requestWithDataDome(getGeneralRetrofit()) {
                // The call to toULong throws NumberFormatException for a uid that is not numeric
                // or is negative, such as "-1". Because this happens inside the block, that
                // exception is wrapped along with any network failure.
                it.grantGuestToken(GuestGrantRequest(uid.toULong(), password)).unwrap(GuestGrantTokenUnwrapper)
            }.transform { TokenErrorReason.toError(it.error) }
            return response
        }

        suspend fun registerGuest(password: String): Result<GuestRegisterResponse> {
            // The signature Retrofit uses a BodySignatureProvider to sign the request body of the
            // registration call.
            val response = requestWithDataDome(getSignatureRetrofit()) {
                it.registerGuest(GuestRegisterRequest(password)).unwrap(GuestRegisterUnwrapper)
            }.transform()
            return response
        }
    }
}
