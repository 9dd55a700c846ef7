/*
 * Turns GopPaymentApi calls into suspend functions that return Result. Each method switches to
 * MSDKDispatchers.IO and builds an API proxy through getApi. It then fills the shared parameters:
 * access token and open id from the AuthToken, app id and channel source from MetaDataProvider,
 * client_type "2", and server and role ids as strings. The request runs inside runCatchingError,
 * and the Response is unwrapped either by unwrap with a body mapper or, for the event init, event
 * cancel and eligibility calls, by unwrapPaymentResponse. getEventConfigsAsync adds a second check
 * on the body's error text. The class has no fields, so nothing is shared between calls.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentBaseResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse
import com.ixtefen.sdk.android.payment.api.response.toAppItems
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Returns null for a null or empty list, so an optional parameter is omitted rather than sent
 * empty. For example, [a, b] with "," gives "a,b".
 */
internal fun List<String>?.nullIfEmptyOrJoinToString(separator: String): String? {
    return if (isNullOrEmpty()) null else this.joinToString(separator)
}

internal class GopPaymentRepository {

    /**
     * Each repository call asks RetrofitFactory for the COMMON-host signature Retrofit and creates
     * a new GopPaymentApi proxy from it.
     */
    fun getApi(): GopPaymentApi {
        return RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON).create(GopPaymentApi::class.java)
    }

    /**
     * A null open id is sent as an empty string because the parameter is non-null. The platform
     * comes from token.loginPlatform here and in getEventsPricingAsync, while the rebate, app-item
     * and eligibility calls use token.originalPlatform. Empty id lists are omitted, so [] and null
     * send the same request.
     */
    internal suspend fun getChannelListAsync(
        token: AuthToken,
        params: InternalPaymentInfoRequestParams,
    ): Result<List<PaymentChannel>> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().getPaymentChannel(
                accessToken = token.accessToken,
                locale = LocaleUtils.convertToString(params.locale),
                appId = MetaDataProvider.appId,
                openId = token.openId ?: "",
                channelSource = MetaDataProvider.channelSource.toString(),
                originalPlatform = token.loginPlatform.toString(),
                paymentVersion = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                channelId = params.channelId,
                itemIds = params.itemIds.nullIfEmptyOrJoinToString(","),
                rebateId = params.rebateIds.nullIfEmptyOrJoinToString(","),
                appItemId = params.appItemIds.nullIfEmptyOrJoinToString(","),
            )
            // A usable body is mapped to the channel list, with params.channelId passed into
            // toPaymentChannelList.
            return@runCatchingError response.unwrap({
                it.toPaymentChannelList(params.channelId)
            }, null)
        }
    }

    /**
     * Sends the same player, locale and channel fields as getChannelListAsync plus params.region,
     * with no id filters, and returns the body unchanged.
     */
    suspend fun getEventsPricingAsync(
        token: AuthToken,
        params: InternalPaymentInfoRequestParams,
    ): Result<EventPricingResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().getEventsPricing(
                accessToken = token.accessToken,
                openId = token.openId ?: "",
                appId = MetaDataProvider.appId,
                paymentVersion = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                originalPlatform = token.loginPlatform.toString(),
                channelSource = MetaDataProvider.channelSource.toString(),
                locale = LocaleUtils.convertToString(params.locale),
                channelId = params.channelId,
                region = params.region,
            )
            return@runCatchingError response.unwrap { it }
        }
    }

    /**
     * Needs no token; only the app id, region and version are sent.
     */
    suspend fun getEventConfigsAsync(
        region: String,
        version: String,
    ): Result<LessIsMoreEventsResponse> = withContext(MSDKDispatchers.IO) {
        val result = runCatchingError {
            val response = getApi().getEventConfig(appId = MetaDataProvider.appId, region = region, version = version)
            response.unwrap { it }
        }
        when (result) {
            // A response carrying an error message is treated as a server failure
            is Result.Success -> {
                val response = result.data
                // For example, an error of "" keeps Success(response), while an error of
                // "maintenance" becomes Failure(SERVER_ERROR) with "maintenance" as the cause
                // message. A failure from runCatchingError is returned as it is.
                response.error.takeIf {
                    it.isNotEmpty()
                }?.let {
                    Result.Failure(
                        CommonError.SERVER_ERROR.withCauseMessage(it)
                    )
                } ?: Result.Success(response)
            }
            is Result.Failure -> result
        }
    }

    /**
     * serverId and roleId arrive as Longs and are sent as decimal strings, so 1001 becomes "1001".
     * A null or empty rebateIds leaves for_rebate_ids out.
     */
    suspend fun getRebateOptionsAsync(
        token: AuthToken,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>?,
    ): Result<List<RebateOptionItem>> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().getRebateOptions(
                accessToken = token.accessToken,
                openId = token.openId ?: "",
                appId = MetaDataProvider.appId,
                originalPlatform = token.originalPlatform.toString(),
                paymentVersion = "2",
                serverId = serverId.toString(),
                roleId = roleId.toString(),
                locale = LocaleUtils.convertToString(locale),
                rebateIds = rebateIds.nullIfEmptyOrJoinToString(","),
            )
            // Each rebate in the body is converted with convertToModelData, and the server's order
            // is kept.
            return@runCatchingError response.unwrap({
                it.rebates.map { rebate -> rebate.convertToModelData() }
            }, null)
        }
    }

    /**
     * Posts the event init with the item, event, channel and region taken from params.
     * unwrapPaymentResponse turns the Response into the Result, the same unwrap the commit and
     * eligibility calls use.
     */
    suspend fun payEventInitAsync(
        token: AuthToken,
        params: InternalPurchaseRequestParams,
    ): Result<EventInitResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().initPayEvent(
                accessToken = token.accessToken,
                appId = MetaDataProvider.appId,
                paymentVersion = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                channelSource = MetaDataProvider.channelSource.toString(),
                openId = token.openId ?: "",
                itemId = params.itemId,
                eventId = params.eventId,
                channelId = params.channelId,
                region = params.region,
            )
            response.unwrapPaymentResponse()
        }
    }

    /**
     * Here serverId and roleId are already strings, and no open id or app id is sent. rebateCardId
     * is stringified, or stays null so that Retrofit omits it.
     */
    suspend fun redeemAsync(
        token: AuthToken,
        serverId: String,
        roleId: String,
        rebateCardId: Long?
    ): Result<RedeemResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().redeem(
                accessToken = token.accessToken,
                paymentVersion = "2",
                serverId = serverId,
                roleId = roleId,
                redeemCardId = rebateCardId?.toString(),
            )
            response.unwrap { it }
        }
    }

    /**
     * Sends the same fields as payEventInitAsync, but with params.eventTxnId in place of the
     * region. Despite lacking the Async suffix, it is a suspend call on the IO dispatcher like the
     * others.
     */
    suspend fun cancelPayEvent(
        token: AuthToken,
        params: InternalPurchaseRequestParams,
    ): Result<PaymentBaseResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().cancelPayEvent(
                accessToken = token.accessToken,
                appId = MetaDataProvider.appId,
                paymentVersion = "2",
                serverId = params.serverId.toString(),
                roleId = params.roleId.toString(),
                channelSource = MetaDataProvider.channelSource.toString(),
                openId = token.openId ?: "",
                itemId = params.itemId,
                eventId = params.eventId,
                channelId = params.channelId,
                eventTxnId = params.eventTxnId,
            )
            response.unwrapPaymentResponse()
        }
    }

    /**
     * Built like getRebateOptionsAsync but also sends source, and it reads the app-items endpoint.
     * The body's data list is converted through toAppItems.
     */
    suspend fun getAppItemsAsync(
        token: AuthToken,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>?,
    ): Result<List<AppItem>> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().getAppItems(
                accessToken = token.accessToken,
                locale = LocaleUtils.convertToString(locale),
                appId = MetaDataProvider.appId,
                openId = token.openId ?: "",
                channelSource = MetaDataProvider.channelSource.toString(),
                originalPlatform = token.originalPlatform.toString(),
                paymentVersion = "2",
                serverId = serverId.toString(),
                roleId = roleId.toString(),
                itemIds = itemIds.nullIfEmptyOrJoinToString(","),
            )
            return@runCatchingError response.unwrap({
                it.data.toAppItems()
            }, null)
        }
    }

    /**
     * Unlike the info calls, a null open id is not replaced by an empty string; the !! throws
     * inside the runCatchingError block. uid goes out as the uid query, a null topupLimit is
     * omitted and 500 becomes "500". appId and client_type are passed explicitly with the same
     * values as the interface defaults.
     */
    suspend fun requestPurchaseEligibilityAsync(
        token: AuthToken,
        uid: String?,
        params: InternalPurchaseRequestParams,
        priceCurrencyCode: String,
        productId: String,
        topupLimit: Int?,
    ): Result<PaymentEligibilityResponse> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            val response = getApi().validatePurchase(
                accessToken = token.accessToken,
                openId = token.openId!!.toString(),
                originalPlatform = token.originalPlatform.toString(),
                eventId = uid,
                region = params.region,
                priceCurrencyCode = priceCurrencyCode,
                productId = productId,
                topupLimit = topupLimit?.toString(),
                appId = MetaDataProvider.appId,
                paymentVersion = "2",
                channelId = params.channelId,
            )
            response.unwrapPaymentResponse()
        }
    }

}
