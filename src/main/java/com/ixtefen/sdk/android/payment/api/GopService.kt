/*
 * Wraps the payment repository, converting public request params to their internal forms and
 * applying rules on top of the raw results. An empty channel list becomes a failure. Event configs
 * are served from PaymentCache when the server's version matches the cached one; otherwise the
 * cache is refreshed first. Redeem is gated by RedeemCache, which records a redeem time on some
 * outcomes and is cleared on request failure. cancelEventIfNecessary cancels an event transaction
 * after a failed purchase unless the error code is in a fixed ignore list.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.storage.PaymentCache
import com.ixtefen.sdk.android.payment.storage.RedeemCache
import java.util.Locale
import java.util.concurrent.TimeUnit

internal open class GopService(
    private val paymentCache: PaymentCache,
    private val cache: RedeemCache
) {

    /**
     * Built here rather than passed in, so every method of this instance goes through this one
     * repository.
     */
    private val repository = GopPaymentRepository()

    suspend fun getChannelList(
        token: AuthToken,
        params: PaymentInfoRequestParams
    ): Result<List<PaymentChannel>> {
        val internalPaymentInfoRequestParams = InternalPaymentInfoRequestParams(params)
        val result = repository.getChannelListAsync(token, internalPaymentInfoRequestParams)
        when(result) {
            is Result.Success -> {
                val paymentChannels = result.data
                // An empty but successful list is reported as PAYMENT_CHANNEL_NOT_FOUND, so
                // callers never receive a Success with no channels.
                return if (paymentChannels.isEmpty()) {
                    Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
                } else {
                    Result.Success(paymentChannels)
                }
            }
            is Result.Failure -> {
                return result
            }
        }
    }

    internal suspend fun getEventsPricing(
        token: AuthToken,
        params: PaymentInfoRequestParams
    ): Result<EventPricingResponse> {
        val internalPaymentInfoRequestParams = InternalPaymentInfoRequestParams(params)

        return repository.getEventsPricingAsync(token, internalPaymentInfoRequestParams)
    }

    suspend fun loadEventConfigs(
        region: String,
        activeOnly: Boolean
    ): Result<List<LessIsMoreEvent>> {
        val cacheVersion = paymentCache.getEventConfigVersion()
        // The cached version is sent along with the region, and the response version is compared
        // against it below to decide where the events come from.
        val result = repository.getEventConfigsAsync(region, cacheVersion)

        return when (result) {
            is Result.Success -> {
                val response = result.data

                val events: List<LessIsMoreEventsResponse.Event>
                // On a version mismatch the new version and the whole response are stored and the
                // fresh events are used; on a match the events are read back from the cache under
                // that version.
                if (response.version != cacheVersion) {
                    paymentCache.apply {
                        setEventConfigVersion(response.version)
                        saveEventConfig(response)
                    }
                    events = response.events
                } else {
                    events = paymentCache.getEventConfig(cacheVersion)
                }

                // Filtering runs after the source is chosen, so fresh and cached events are
                // treated the same.
                val configs = convertToModelType(events, activeOnly)
                Result.Success(configs)
            }
            is Result.Failure -> {
                result
            }
        }
    }

    private fun convertToModelType(
        events: List<LessIsMoreEventsResponse.Event>,
        activeOnly: Boolean
    ): List<LessIsMoreEvent> {
        // The current time is converted to seconds because startTime and endTime are compared in
        // seconds.
        val timeInMillis = System.currentTimeMillis()
        val timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis)

        // Each event is kept when activeOnly is false, or when now lies in startTime..endTime with
        // both ends inclusive. For example, with start 100 and end 200, now = 200 keeps the event
        // and now = 201 drops it.
        return events.asSequence()
            .filter { event ->
                activeOnly && (timeInSeconds in event.startTime..event.endTime) || !activeOnly
            }
            .map { event -> LessIsMoreEvent(event) }
            .toList()
    }

    suspend fun getRebateOptionsAsync(
        token: AuthToken,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>
    ): Result<List<RebateOptionItem>> {
        return repository.getRebateOptionsAsync(
            token,
            serverId,
            roleId,
            locale,
            rebateIds
        )
    }

    suspend fun payEventInit(token: AuthToken, params: PurchaseRequestParams): Result<EventInitResponse> {
        return repository.payEventInitAsync(token, InternalPurchaseRequestParams(params))
    }

    suspend fun redeem(
        token: AuthToken,
        serverId: String,
        roleId: String,
        rebateCardId: Long?
    ): Result<RedeemResponse> {
        // Returns REDEEM_LIMIT_REACHED without a network call while the cache says redeeming is
        // not allowed.
        if (!cache.isOkForRedeem) {
            return Result.Failure(PaymentError.REDEEM_LIMIT_REACHED)
        }

        val result = repository.redeemAsync(token, serverId, roleId, rebateCardId)
        when(result) {
            is Result.Success -> {
                val redeemResponse = result.data
                // Both error strings record a redeem time and become failures. A successful
                // response also records the time. Any other response is returned unchanged as
                // Success, with no time recorded.
                if (redeemResponse.error == ERROR_MESSAGE_NOT_AVAILABLE) {
                    cache.setRedeemTime()
                    return Result.Failure(PaymentError.REDEEM_NOT_AVAILABLE)
                }
                if (redeemResponse.error == ERROR_MESSAGE_ALREADY_REDEEMED) {
                    cache.setRedeemTime()
                    return Result.Failure(PaymentError.ALREADY_REDEEMED)
                } else if (redeemResponse.isSuccess) {
                    cache.setRedeemTime()
                }
                return result
            }
            is Result.Failure -> {
                // A failed request clears the redeem cache.
                cache.clearRedeemCache()
                return result
            }
        }
    }

    suspend fun cancelEventIfNecessary(
        token: AuthToken,
        params: PurchaseRequestParams,
        result: MSDKError
    ) {
        with(params) {
            // Failures with these three codes never trigger a cancel.
            val ignoreCodes = intArrayOf(PaymentError.PAYMENT_FAILED.code, PaymentError.PENDING_TRANSACTION.code, CommonError.NETWORK_EXCEPTION.code)
            // Need to call Gop-Payment cancel API if there is real txn that was created
            if ((itemId.isNotEmpty() && eventId.isNotEmpty() && eventTxnId.isNotEmpty()) && result.code !in ignoreCodes) {
                // Called only when itemId, eventId and eventTxnId are all non-empty and the error
                // code is outside the ignore list. Its result is discarded.
                repository.cancelPayEvent(token, InternalPurchaseRequestParams(params))
            }
        }
    }

    suspend fun getAppItemsAsync(
        token: AuthToken,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>
    ): Result<List<AppItem>> {
        return repository.getAppItemsAsync(token, serverId, roleId, locale, itemIds)
    }

    /**
     * A pass-through call. uid and topupLimit may be null and are forwarded as given.
     */
    suspend fun validatePurchaseEligibility(token: AuthToken, uid: String?, params: PurchaseRequestParams, priceCurrencyCode: String, productId: String, topupLimit: Int?) : Result<PaymentEligibilityResponse> {
        return repository.requestPurchaseEligibilityAsync(
            token,
            uid,
            InternalPurchaseRequestParams(params),
            priceCurrencyCode,
            productId,
            topupLimit
        )
    }

    companion object {
        /**
         * Compared with RedeemResponse.error inside redeem to map server error strings to
         * PaymentError values.
         */
        const val ERROR_MESSAGE_ALREADY_REDEEMED = "error_already_redeemed"
        const val ERROR_MESSAGE_NOT_AVAILABLE = "error_not_available"
    }
}
