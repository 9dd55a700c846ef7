/*
 * Commits a purchase to the server's test-channel endpoint as a signed, form-encoded POST. The
 * companion object turns an AuthToken and PurchaseRequestParams into the endpoint's fields. It
 * then sends the request on the IO dispatcher and unwraps the response into a Result, with
 * runCatchingError wrapping the whole call. The receipt and transaction ID are fixed values, so no
 * real billing channel is used.
 */
package com.ixtefen.sdk.android.payment.dummy

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface DummyPaymentAPI {
    /**
     * Kotlin evaluates the defaults for client type, app ID, bundle ID and receipt at each call.
     * Any caller that omits them sends the app ID from MetaDataProvider and the running
     * application's package name as read at that moment.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/test-channel/commit")
    suspend fun commit(
        @Field("access_token") token: String,
        @Field("open_id") openId : String ,
        @Field("platform") loginPlatform: Int ,
        @Field("app_role_id") roleId: String ,
        @Field("app_server_id") serverId: String,
        @Field("item_id") itemId: String,
        @Field("user_region") region: String,
        @Field("client_type") clientType: Int = 2 ,
        @Field("app_id") appId : String = MetaDataProvider.appId,
        @Field("bundle_id") bundleId: String = MSDK.application.packageName,
        @Field("receipt") receipt: String  = "dummyChannel",
        @Field("transaction_id") transactionId: String ,
    ): Response<CommitPaymentResponse>

    companion object {
        // The getter builds a new Retrofit proxy on every access. Each commit therefore creates
        // its API instance from the signature Retrofit for the COMMON host.
        val api: DummyPaymentAPI
            get() = RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON)
                .create(DummyPaymentAPI::class.java)


        suspend fun commit(
            token: AuthToken,
            params: PurchaseRequestParams
        ): Result<CommitPaymentResponse> {
            return runCatchingError {
                withContext(MSDKDispatchers.IO) {
                    val accessToken = token.accessToken
                    // A token without an open ID still sends the field, with an empty string as
                    // its value.
                    val openId = token.openId ?: ""
                    val loginPlatform = token.loginPlatform
                    // Role and server IDs are sent in their string form.
                    val roleId = params.roleId.toString()
                    val serverId = params.serverId.toString()
                    val itemId = params.itemId
                    val region = params.region


                    // The first seven arguments are positional and follow the interface's field
                    // order. transactionId must be passed by name because it comes after the
                    // parameters that have defaults, and those defaults are left in place.
                    api.commit(
                        accessToken,
                        openId, loginPlatform, roleId, serverId,
                        itemId, region, transactionId = "999999"
                    )
                        .unwrapPaymentResponse()
                }
            }
        }
    }
}
