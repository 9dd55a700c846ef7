/*
 * Describes the payment server's info and pay endpoints as a Retrofit interface, which
 * GopPaymentRepository turns into Result-returning suspend calls. The info calls are GETs with
 * query parameters; redeem, event init and event cancel are form-encoded POSTs. Each call returns
 * a raw Retrofit Response of its own response type and leaves unwrapping to the repository.
 * Retrofit drops nullable parameters from the request when they are null, and id filters such as
 * for_item_ids arrive as one comma-joined string. Most calls identify the player by access_token,
 * open_id, app_server_id and app_role_id. validatePurchase defaults app_id to
 * MetaDataProvider.appId and client_type to "2", and its channel_id follows those defaults without
 * one of its own.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.payment.api.response.AppItemResponse
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentBaseResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.api.response.PricingResponse
import com.ixtefen.sdk.android.payment.api.response.RebateOptionsResponse
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface GopPaymentApi {
    /**
     * Gets details of payments for a given app in order to show payment options to user.
     */
    @GET("/api/msdk/v2/info/pricing")
    suspend fun getPaymentChannel(
        @Query("access_token") accessToken: String,
        @Query("locale") locale: String,
        @Query("app_id") appId: String,
        @Query("open_id") openId: String,
        @Query("source") channelSource: String,
        @Query("platform") originalPlatform: String,
        @Query("client_type") paymentVersion: String,
        @Query("app_server_id") serverId: String,
        @Query("app_role_id") roleId: String,
        @Query("for_channel_id") channelId: String?,
        @Query("for_item_ids") itemIds: String? = null,
        @Query("for_rebate_ids") rebateId: String? = null,
        @Query("for_app_item_ids") appItemId: String? = null
    ): Response<PricingResponse>

    /**
     * Gets pricing details of a given app for less-is-more events.
     */
    @GET("/api/msdk/v2/info/event/pricing")
    suspend fun getEventsPricing(
        @Query("access_token") accessToken: String,
        @Query("open_id") openId: String,
        @Query("app_id") appId: String,
        @Query("client_type") paymentVersion: String,
        @Query("app_server_id") serverId: String,
        @Query("app_role_id") roleId: String,
        @Query("platform") originalPlatform: String,
        @Query("source") channelSource: String,
        @Query("locale") locale: String,
        @Query("for_channel_id") channelId: String,
        @Query("user_region") region: String
    ): Response<EventPricingResponse>

    /**
     * Unlike the other calls, this one carries no access_token, open_id, server id or role id:
     * only app_id, user_region and version select the configuration. All three are non-null, so
     * none is ever omitted. GopPaymentRepository also checks the body's error text on top of the
     * usual unwrap.
     */
    @GET("/api/msdk/v2/info/event/config")
    suspend fun getEventConfig(
        @Query("app_id") appId: String,
        @Query("user_region") region: String,
        @Query("version") version: String
    ): Response<LessIsMoreEventsResponse>

    /**
     * Fetches the app items of a given app.
     */
    @GET("/api/msdk/v2/info/app-items")
    suspend fun getAppItems(
            @Query("access_token") accessToken: String,
            @Query("locale") locale: String,
            @Query("app_id") appId: String,
            @Query("open_id") openId: String,
            @Query("source") channelSource: String,
            @Query("platform") originalPlatform: String,
            @Query("client_type") paymentVersion: String,
            @Query("app_server_id") serverId: String,
            @Query("app_role_id") roleId: String,
            @Query("for_app_item_ids") itemIds: String? = null
    ): Response<AppItemResponse>

    /**
     * Validates that purchase can proceed. Server returns whether payment is permitted.
     */
    @GET("/api/msdk/v2/pay/eligibility")
    suspend fun validatePurchase(
        @Query("access_token") accessToken: String,
        @Query("open_id") openId: String,
        @Query("platform") originalPlatform: String,
        @Query("uid") eventId: String?,
        @Query("user_region") region: String,
        @Query("local_currency") priceCurrencyCode: String,
        @Query("item_id") productId: String,
        @Query("topup_limit") topupLimit: String?,
        @Query("app_id") appId: String = MetaDataProvider.appId,
        @Query("client_type") paymentVersion: String = "2",
        @Query("channel_id") channelId: String?
    ): Response<PaymentEligibilityResponse>

    /**
     * A null rebate_card_id is left out of the form body, which redeems every card. Unlike the
     * info calls, no open_id or app_id is sent.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/rebates/redeem")
    suspend fun redeem(
            @Field("access_token") accessToken: String,
            @Field("client_type") paymentVersion: String,
            @Field("app_server_id") serverId: String,
            @Field("app_role_id") roleId: String,
            @Field("rebate_card_id") redeemCardId: String?
    ): Response<RedeemResponse>

    /**
     * Takes the same player and locale parameters as the pricing call but sends no source or
     * channel id. for_rebate_ids is the only optional one; it defaults to null, so it is omitted
     * unless the repository passes a comma-joined list such as "r1,r2".
     */
    @GET("/api/msdk/v2/info/rebates")
    suspend fun getRebateOptions(
            @Query("access_token") accessToken: String,
            @Query("open_id") openId: String,
            @Query("app_id") appId: String,
            @Query("platform") originalPlatform: String,
            @Query("client_type") paymentVersion: String,
            @Query("app_server_id") serverId: String,
            @Query("app_role_id") roleId: String,
            @Query("locale") locale: String,
            @Query("for_rebate_ids") rebateIds: String? = null
    ): Response<RebateOptionsResponse>

    /**
     * Starts an event purchase for one item. Every field is non-null, so item_id, event_id,
     * for_channel_id and user_region must all be known before the call. They are sent with the
     * player identifiers and source.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/event/init")
    suspend fun initPayEvent(@Field("access_token") accessToken: String,
                             @Field("app_id") appId: String,
                             @Field("client_type") paymentVersion: String,
                             @Field("app_server_id") serverId: String,
                             @Field("app_role_id") roleId: String,
                             @Field("source") channelSource: String,
                             @Field("open_id") openId: String,
                             @Field("item_id") itemId: String,
                             @Field("event_id") eventId: String,
                             @Field("for_channel_id") channelId: String,
                             @Field("user_region") region: String
    ): Response<EventInitResponse>

    /**
     * Takes the same fields as initPayEvent, except that event_txn_id replaces user_region.
     * Cancelling therefore needs the event transaction id rather than the region. The reply is
     * only the shared PaymentBaseResponse.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/event/cancel")
    suspend fun cancelPayEvent(@Field("access_token") accessToken: String,
                               @Field("app_id") appId: String,
                               @Field("client_type") paymentVersion: String,
                               @Field("app_server_id") serverId: String,
                               @Field("app_role_id") roleId: String,
                               @Field("source") channelSource: String,
                               @Field("open_id") openId: String,
                               @Field("item_id") itemId: String,
                               @Field("event_id") eventId: String,
                               @Field("for_channel_id") channelId: String,
                               @Field("event_txn_id") eventTxnId: String
    ): Response<PaymentBaseResponse>
}
