/*
 * Wraps a billing client behind suspend functions that each return a Result instead of throwing.
 * Every public action goes through connectBillingClient, which waits for the shared
 * BillingServiceConnection to hand over a connected GoogleBillingClientAPI, runs the action with
 * that client as receiver, logs the outcome and returns it. Connection failures are passed back
 * unchanged. Product lookups try in-app products first and fall back to subscriptions, while
 * purchase lookups merge both types into one map. close shuts the shared connection.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.Product

class GoogleBillingAPI(listener: PurchasesUpdatedListener) {

    companion object {
        /**
         * The callback is passed straight to the constructor, so GoogleBillingCallback must be
         * usable as a PurchasesUpdatedListener.
         */
        fun create(onPurchaseUpdate: GoogleBillingCallback): GoogleBillingAPI {
            return GoogleBillingAPI(onPurchaseUpdate)
        }
    }

    /**
     * Built on first access and then reused by every action, so all calls share one connection and
     * one listener.
     */
    private val connection: BillingServiceConnection by lazy {
        BillingServiceConnection.create(listener)
    }

    /**
     * The block runs with the connected client as receiver, so unqualified calls inside the blocks
     * below resolve to the client's members before this class's own methods. actionName only
     * affects the log line.
     */
    private suspend fun <R> connectBillingClient(
        actionName: String = "",
        block: suspend GoogleBillingClientAPI.() -> Result<R>,
    ): Result<R> {
        return when (val res = connection.awaitConnectedBillingClient()) {
            is Result.Success -> {
                val result = res.data.block()
                Logger.i("performing billing service action $actionName, with result $result")
                result
            }
            is Result.Failure -> res
        }
    }

    /**
     * Only a Failure triggers the second query. For example, if the ids match only subscriptions,
     * the in-app query fails with PRODUCT_NOT_FOUND and the subs result is returned. If both fail,
     * the subs failure is returned and the in-app one is dropped.
     */
    suspend fun queryProductDetails(productIds: List<String>): Result<List<Product>> {
        val resSubProducts = queryProductDetailsWithType("inapp", productIds)
        if (resSubProducts !is Result.Failure) {
            return resSubProducts
        }
        // skuType: subs
        return queryProductDetailsWithType("subs", productIds)
    }

    suspend fun queryProductDetailsWithType(skuType: String, productIds: List<String>): Result<List<Product>> {
        return connectBillingClient(actionName = "queryProduct $skuType") {
            val result = queryProductDetails(
                skuType,
                productIds,
            )
            if (result.billingResult.isSuccess) {
                // A null or empty list becomes PRODUCT_NOT_FOUND. Entries that Product.create maps
                // to null are dropped, so a non-empty list can still give a Success whose list is
                // empty.
                result.productDetailsList?.takeIf {
                    it.isNotEmpty()
                }?.mapNotNull {
                    Product.create(it)
                }
                    ?.let { Result.Success(it) }
                    ?: Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("ProductDetailsList is Empty"))
            } else {
                Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("Query productDetails failed"))
            }
        }
    }

    suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        product: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean,
    ): Result<String> = connectBillingClient(actionName = "launchBillingFlow") {
        launchBillingFlow(
            activity,
            accountId,
            product,
            serverId,
            roleId,
            isOfferPersonalized,
        )
    }

    /**
     * Failed or empty lookups become empty lists, so the map always holds both keys. The
     * acknowledged filter is applied to subscriptions only, and in-app purchases are returned as
     * queried.
     */
    suspend fun queryAllPurchases(filterAcknowledgePurchases: Boolean = true): Result<Map<String, List<Purchase>>> {
        return connectBillingClient(actionName = "queryAllPurchases") {
            val resInAppPurchases = queryPurchasesByType("inapp")
            val inAppPurchases = (resInAppPurchases as? Result.Success)?.data ?: listOf()
            // Subscriptions are queried only when the client reports the feature as supported.
            // Otherwise the subs entry is an empty list.
            val subscriptionPurchases = if (isFeatureSupported("subscriptions")) {
                val resSubPurchases = queryPurchasesByType("subs")
                (resSubPurchases as? Result.Success)?.data?.let {
                    if (filterAcknowledgePurchases) it.filterNot { purchase -> purchase.isAcknowledged } else it
                } ?: listOf()
            } else {
                listOf()
            }
            Result.Success(
                mapOf(
                    "inapp" to inAppPurchases,
                    "subs" to subscriptionPurchases,
                ),
            )
        }
    }

    suspend fun queryPurchasesByType(type: String): Result<List<Purchase>> {
        return connectBillingClient(actionName = "queryPurchasesByType $type") {
            val result = queryPurchases(
                type,
            )
            Logger.i("QueryPurchaseResult:$result")
            // An empty purchase list is reported as a Failure rather than an empty Success.
            // queryAllPurchases turns that Failure back into an empty list.
            if (result.isSuccess) {
                result.purchasesList.takeIf { it.isNotEmpty() }
                    ?.let { Result.Success(it) }
                    ?: Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("PurchasesList is empty"))
            } else {
                Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("Query Purchase Failed"))
            }
        }
    }

    suspend fun acknowledge(purchase: Purchase): Result<String> {
        return connectBillingClient(actionName = "ack") {
            if (acknowledge(purchase).isSuccess) {
                com.ixtefen.sdk.android.Result.SUCCESS
            } else {
                Result.Failure(PaymentError.Platform.BILLING_PRODUCT_ACKNOWLEDGE_FAILED)
            }
        }
    }

    suspend fun consume(purchase: Purchase): Result<String> {
        return connectBillingClient(actionName = "consume") {
            if (consume(purchase).billingResult.isSuccess) {
                com.ixtefen.sdk.android.Result.SUCCESS
            } else {
                Result.Failure(PaymentError.Platform.BILLING_PRODUCT_ACKNOWLEDGE_FAILED)
            }
        }
    }

    fun close() {
        connection.close()
    }

    /**
     * No actionName is given, so this action is logged with an empty name.
     */
    suspend fun getCountryCode(): Result<String> = connectBillingClient {
        val (result, userCountryCode) = getCountryCode()
        // Success needs all three: an OK response, a non-null country object and a non-empty code.
        // Any other case yields UNKNOWN_ERROR, carrying the billing code or the empty-code
        // message.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && userCountryCode != null) {
            userCountryCode.countryCode.takeIf { it.isNotEmpty() }?.let { Result.Success(userCountryCode.countryCode) }
                ?: Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage("country code is empty"))
        } else {
            Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage(result.errorString))
        }
    }
}

/**
 * Only the OK response code counts as success. Every other code is a failure.
 */
internal val BillingResult.isSuccess get() = responseCode == BillingClient.BillingResponseCode.OK

internal val PurchasesResult.isSuccess get() = this.billingResult.isSuccess

/**
 * For example, code 3 with debug message "x" gives "code: 3, debugMessage: x", while a null or
 * empty message gives just "code: 3".
 */
internal val BillingResult.errorString: String
    get() = "code: $responseCode${debugMessage?.takeIf { it.isNotEmpty() }?.let { ", debugMessage: $it" }.orEmpty()}"
