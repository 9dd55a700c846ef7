/*
 * Wraps a Play Billing BillingClient so that product queries, purchase queries, consumes and
 * acknowledgements are run again when they fail with a transient response code, and turns the
 * client's callback APIs into suspend functions. Each retried call builds its request inside a
 * lambda and wraps the library result in a BillingSDKResult, so one shared loop can read a single
 * response code. The loop then hands back the unwrapped library result, whether it succeeded or
 * not. Purchase outcomes of launchBillingFlow arrive through the PurchasesUpdatedListener passed
 * to create, not through its return value.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Every suspend billing call runs through retry, except isFeatureSupported, launchBillingFlow,
 * startConnection and getCountryCode, which call the client once.
 */
internal class AutoRetryBillingClient(
    private val client: BillingClient
) : GoogleBillingClientAPI {

    /**
     * Gives retry one responseCode to test across the different library result types, while data
     * keeps the original object that is returned to the caller.
     */
    private sealed class BillingSDKResult<out T> {

        abstract val responseCode: Int
        abstract val data: T

        class QueryProductResult(
            override val data: ProductDetailsResult
        ) : BillingSDKResult<ProductDetailsResult>() {
            override val responseCode: Int get() = data.billingResult.responseCode
        }

        class QueryPurchase(
            override val data: PurchasesResult
        ) : BillingSDKResult<PurchasesResult>() {
            override val responseCode: Int get() = data.billingResult.responseCode
        }

        class General(
            override val data: BillingResult
        ) : BillingSDKResult<BillingResult>() {
            override val responseCode: Int get() = data.responseCode
        }

        class ConsumeProduct(
            override val data: ConsumeResult
        ) : BillingSDKResult<ConsumeResult>() {
            override val responseCode: Int get() = data.billingResult.responseCode
        }

    }

    override val connectionState: Int get() = client.connectionState

    override fun isReady(): Boolean = client.isReady

    /**
     * Runs action on the IO dispatcher once, then again while the code is retryable, for at most
     * RETRY_COUNT calls in total. For example, three SERVICE_UNAVAILABLE results followed by OK
     * make four calls, with waits of 0, 200 and 400 ms between them.
     */
    private suspend fun <T : BillingSDKResult<R>, R> retry(
        actionName: String,
        action: suspend () -> T
    ): R {
        // Only these transient codes are retried. Codes such as ITEM_ALREADY_OWNED or
        // USER_CANCELED return at once, because repeating the same request would not change them.
        val responseCodesForRetry = setOf(
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, // 6
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,      // -1
            BillingClient.BillingResponseCode.ERROR,                // 2
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,  // 3
            BillingClient.BillingResponseCode.NETWORK_ERROR         // 12
        )
        var round = 0
        var result = withContext(MSDKDispatchers.IO) { action() }
        while (round < RETRY_COUNT) {
            // The round in the log is one-based and refers to the result currently held, so "round
            // 1" describes the first call.
            Logger.i("$actionName , round ${round + 1}, response: ${result.responseCode}")
            // The round < RETRY_COUNT - 1 check caps extra calls at four. Once round reaches 4,
            // the loop logs round 5 and breaks with whatever the last call returned.
            if (result.responseCode != BillingClient.BillingResponseCode.OK
                && round < RETRY_COUNT - 1
                && responseCodesForRetry.contains(result.responseCode)
            ) {
                // The wait grows by 200 ms per round and is zero before the first retry, so the
                // longest total wait is 0+200+400+600 = 1200 ms.
                delay(round * 200L)
                result = withContext(MSDKDispatchers.IO) { action() }
                round++
                continue
            }
            break
        }
        // A result that still failed after all attempts is returned, not thrown, so callers must
        // check its billingResult code themselves.
        return result.data
    }

    override suspend fun queryProductDetails(
        skuType: String,
        productIds: List<String>,
    ): ProductDetailsResult {
        // Every id gets the same skuType, so one call can query only in-app products or only
        // subscriptions, not a mix.
        return retry("querying product details with skuType: $skuType and ids: $productIds") {
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(skuType)
                            .build()
                    }
                )
                .build()
            // Params are rebuilt inside the lambda on each attempt, so each retry sends a fresh
            // request.
            BillingSDKResult.QueryProductResult(
                client.queryProductDetails(queryProductDetailsParams)
            )
        }
    }

    override suspend fun queryPurchases(skuType: String): PurchasesResult {
        return retry("querying purchases with $skuType") {
            // Returns the purchases the Play store reports for this product type; the suspend
            // extension waits for the async callback.
            val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(skuType)
            BillingSDKResult.QueryPurchase(client.queryPurchasesAsync(queryPurchasesParams.build()))
        }
    }

    override suspend fun consume(purchase: Purchase): ConsumeResult {
        // A purchase may hold several product ids, which are joined with commas only for the log
        // label; the request itself goes by purchaseToken.
        return retry("consuming ${purchase.products.joinToString(",")}") {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            BillingSDKResult.ConsumeProduct(client.consumePurchase(consumeParams))
        }
    }

    override suspend fun acknowledge(purchase: Purchase): BillingResult {
        return retry("acknowledging ${purchase.products.joinToString(",")}") {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            BillingSDKResult.General(client.acknowledgePurchase(acknowledgePurchaseParams))
        }
    }

    /**
     * Any code other than OK counts as unsupported, including a disconnected service. There is no
     * retry, and the debug message is only logged.
     */
    override suspend fun isFeatureSupported(feature: String): Boolean {
        val billingResult = client.isFeatureSupported(feature)
        val isSupported =
            billingResult.responseCode == BillingClient.BillingResponseCode.OK
        if (!isSupported) {
            Logger.d("GoogleBilling isSubscriptionSupported: ${billingResult.debugMessage}")
        }
        return isSupported
    }

    override suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        product: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean
    ): Result<String> {
        val productDetailParams = BillingFlowParams.ProductDetailsParams.newBuilder().apply {
            setProductDetails(product.productDetails)
            // Subscriptions need an offer token to launch. Only the standard offer is used, and
            // one-time products set none.
            if (product is SubscriptionProduct) {
                setOfferToken(product.standardOffer.token)
            }
        }.build()

        val productDetailsParamsList =
            listOf(productDetailParams)

        // Packs both ids into the profile field with a # separator, for example server 12 and role
        // 345 give "12#345".
        val profileId = "$serverId#$roleId"
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setObfuscatedAccountId(accountId)
            .setObfuscatedProfileId(profileId)
            .setIsOfferPersonalized(isOfferPersonalized)
            .build()

        // OK only means the purchase sheet was shown. The purchase itself, or its cancellation, is
        // delivered later to the listener given in create.
        val billingResult = client.launchBillingFlow(activity, billingFlowParams)
        return if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.OK
        ) {
            Result.SUCCESS
        } else {
            // The cause message carries the response code so the failure can be told apart, for
            // example "code: 7" for an item already owned.
            Result.Failure(
                PaymentError.PAYMENT_FAILED.withCauseMessage(
                    "Failed to launch billing flow, " +
                        "code: ${billingResult.responseCode}" +
                        "${billingResult.debugMessage.takeIf { it.isNotEmpty() }
                            ?.let { ", msg: $it" }.orEmpty()}"
                )
            )
        }
    }

    /**
     * Suspends until the service connection either finishes setup or drops, whichever is reported
     * first.
     */
    override suspend fun startConnection(): BillingResult {
        return suspendCancellableCoroutine { continuation ->
            val isResumed = AtomicBoolean(false)
            client.startConnection(object : BillingClientStateListener {

                // A drop before setup ends resumes with a built SERVICE_DISCONNECTED result. A
                // drop after setup is ignored here because the flag is already set.
                override fun onBillingServiceDisconnected() {
                    if (isResumed.compareAndSet(false, true)) {
                        val defaultResult = BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                            .build()
                        // isActive is false once the caller has cancelled. Skipping resume then
                        // avoids delivering a result to a coroutine that no longer waits.
                        if (continuation.isActive) {
                            try {
                                continuation.resume(defaultResult)
                            } catch (e: IllegalStateException) {
                                // Ignore failures to resume
                            }
                        }
                    }
                }

                override fun onBillingSetupFinished(result: BillingResult) {
                    if (isResumed.compareAndSet(false, true)) {
                        if (continuation.isActive) {
                            try {
                                continuation.resume(result)
                            } catch (e: IllegalStateException) {
                                // Ignore failures to resume
                            }
                        }
                    }
                }

            })
        }
    }

    override fun endConnection() {
        client.endConnection()
    }

    /**
     * Returns the raw result with the whole BillingConfig, which can be null on failure. Reading
     * the country from it is left to the caller.
     */
    override suspend fun getCountryCode(): Pair<BillingResult, BillingConfig?> {
        return suspendCancellableCoroutine { continuation ->
            val billingConfigParams = GetBillingConfigParams.newBuilder().build()
            client.getBillingConfigAsync(
                billingConfigParams,
                object : BillingConfigResponseListener {
                    override fun onBillingConfigResponse(
                        result: BillingResult,
                        config: BillingConfig?
                    ) {
                        // Unlike startConnection there is no AtomicBoolean here; a second callback
                        // is handled only by the isActive check and the caught exception.
                        val pair = result to config
                        if (continuation.isActive) {
                            try {
                                continuation.resume(pair)
                            } catch (e: IllegalStateException) {
                                // Ignore failures to resume
                            }
                        }
                    }
                }
            )
        }
    }

    companion object {

        /**
         * This is the total number of calls, the first call included, not the number of extra
         * retries.
         */
        private const val RETRY_COUNT = 5

        /**
         * Builds the client on the SDK's application context. Pending purchases are enabled for
         * one-time products only, so a purchase awaiting payment reaches the listener in PENDING
         * state.
         */
        fun create(onPurchaseUpdate: PurchasesUpdatedListener): GoogleBillingClientAPI {
            return AutoRetryBillingClient(
                BillingClient.newBuilder(MSDK.application)
                    .setListener(onPurchaseUpdate)
                    .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts().build()
                    )
                    .build()
            )
        }

    }

}
