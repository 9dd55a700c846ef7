/*
 * Declares the Retrofit call that posts a Google Play purchase to the payment server's commit
 * endpoint as a form-encoded body.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface GooglePaymentApi {
    /**
     * Nullable fields are left out of the form when null. flag is always filled from the companion
     * constant, so GoogleGopService never passes it.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/google/commit")
    suspend fun commitPayment(
            @Field("access_token") token: String,
            @Field("open_id") openId: String,
            @Field("client_type") clientType: String,
            @Field("app_server_id") serverId: String,
            @Field("app_role_id") roleId: String,
            @Field("purchase_data") purchaseData: String,
            @Field("quantity") quantity: String,
            @Field("data_signature") dataSignature: String,
            @Field("user_region") userRegion: String?,
            @Field("display_local_currency") currency: String?,
            @Field("display_local_currency_amount") priceAmount: Long?,
            @Field("game_data") gameData: String?,
            @Field("flag") flag: String = FLAG_RESPOND_TXN_ID_AS_STRING
    ): Response<CommitPaymentResponse>

    companion object {
        // Sent as the flag field on every commit request.
        private const val FLAG_RESPOND_TXN_ID_AS_STRING = "1"
    }
}
