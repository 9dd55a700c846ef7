/*
 * Runs the Google Play side of payments: launching purchases, consuming or acknowledging what the
 * user bought, rescanning owned purchases and localizing product prices. Purchase updates from the
 * billing client reach paymentListener, which either fails the matching transaction or hands the
 * purchases to processPurchases. Both processPurchases and scanPurchaseInventory go through
 * consumePurchase, which checks the purchase's account and profile identifiers, commits it to the
 * server through the mediator and only then consumes or acknowledges it on Google Play. Progress
 * is written to the shared transaction record as payment steps 5, 6 and 7.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.flatMapResults
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.ext.pickPaymentChannelByPlatformId
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.payment.storage.PendingPaymentCacheStorage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subscription denominations are queried as SUBS and all others as INAPP.
 */
val Denomination.skuType: String
    get() = if (isSubscription()) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

val Purchase.isPending get() = this.purchaseState == Purchase.PurchaseState.PENDING

/**
 * Null when the purchase carries no account identifiers. The service compares this value with the
 * account id generated by the transaction record.
 */
val Purchase.accountId: String?
    get() = accountIdentifiers?.obfuscatedAccountId

/**
 * Expected to hold a server id and a role id joined by '#', as parsed in
 * findLastUserServerIdAndRoleId.
 */
val Purchase.profileId: String?
    get() = accountIdentifiers?.obfuscatedProfileId

class GoogleBillingService(
    private val mediator: GooglePaymentMediator,
    private val transactionRecord: TransactionRecord
) : BillingService {

    companion object {
        /**
         * Uses the mediator's own transaction record so the service and the mediator track the
         * same transactions.
         */
        internal fun create(mediator: GooglePaymentMediator): GoogleBillingService {
            return GoogleBillingService(mediator, mediator.transactionRecord)
        }
    }

    /**
     * Reading billingApi here creates the lazy client if no purchase has used it yet.
     */
    override fun onTransactionFinish(transactionCount: Int) {
        if (transactionCount == 0) {
            // close billing client after the last transaction is finished
            billingApi.close()
        }
    }

    /**
     * Maps billing outcomes onto pending transactions. Only OK with a non-null list reaches
     * processPurchases. Cancel, already-owned and all other codes fail the transaction that
     * callbackFailure finds: already-owned is reported as PENDING_TRANSACTION, and other codes put
     * the numeric response code in the cause message.
     */
    private val paymentListener = object : GoogleBillingCallback() {
        override fun onPaymentComplete(purchases: List<Purchase>?) {
            purchases?.let(::processPurchases)
        }

        override fun onItemAlreadyOwned(purchases: List<Purchase>?) {
            callbackFailure(purchases, PaymentError.PENDING_TRANSACTION)
        }

        override fun onUserCanceled(purchases: List<Purchase>?) {
            callbackFailure(purchases, CommonError.USER_CANCELLED)
        }

        override fun onUnknownError(result: BillingResult, purchases: List<Purchase>?) {
            callbackFailure(
                purchases, CommonError.UNKNOWN_ERROR
                    withCauseMessage "Google billing response code: ${result.responseCode}"
            )
        }
    }

    /**
     * Created on first use with paymentListener, so every purchase update from this client lands
     * in the callback above.
     */
    private val billingApi by lazy { GoogleBillingAPI.create(paymentListener) }
    /**
     * Tracks when each pending purchase token was last committed; processPurchases asks it whether
     * a pending purchase may be committed again.
     */
    private val pendingPaymentCacheStorage by lazy { PendingPaymentCacheStorage() }

    /**
     * Show payment widget to create purchase.
     *
     * @param[params] the required information for creating purchase.
     * @param[callback] a callback when the purchase flow is finished.
     */
    override suspend fun purchase(
        activity: Activity,
        transactionKey: String,
        token: AuthToken,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback
    ): Result<String> {
        // The flow shares this billingApi instance, so the purchase it launches is delivered to
        // paymentListener.
        val paymentFlow = PaymentFlow.create(
            activity,
            transactionKey,
            mediator,
            token,
            params,
            billingApi
        )
        return paymentFlow.initiate()
    }

    /**
     * Consumes every purchase Google Play still reports as owned and returns which items succeeded
     * and which failed. The result is Success whenever Play services and the purchase query are
     * available, even if every consumption fails.
     */
    override suspend fun scanPurchaseInventory(activity: Activity, authToken: AuthToken): Result<ScanResult> {
        when (val serviceState = GooglePlayServiceChecker.getServiceState()) {
            is Result.Failure -> return serviceState
            else -> Unit
        }
        val queryResult = billingApi.queryAllPurchases()
        when (queryResult) {
            is Result.Failure -> return queryResult
            else -> Unit
        }
        val purchasedItemInfoList = mutableListOf<PurchasedItemInfo>()
        val failedList = mutableListOf<ConsumptionFailure>()

        // The cast holds because Failure returned above. Each entry's key is ignored, and its
        // purchase list is flattened into one list.
        val allPurchases = (queryResult as com.ixtefen.sdk.android.Result.Success).data
        val withTypeDeDupedPurchases = mutableListOf<Purchase>()
        allPurchases.forEach { (_, purchases) ->
            withTypeDeDupedPurchases.addAll(purchases)
        }

        withTypeDeDupedPurchases.forEach {
            // A purchase with no product id is skipped and appears in neither output list.
            val itemId = it.products.firstOrNull() ?: return@forEach
            // Purchases are consumed one at a time. For example, three purchases where the second
            // fails to commit give two PurchasedItemInfo entries and one ConsumptionFailure.
            val consumeResult = consumePurchase(it)
            when (consumeResult) {
                is Result.Failure -> {
                    failedList.add(ConsumptionFailure(itemId, consumeResult.error))
                }

                is Result.Success -> {
                    purchasedItemInfoList.add(
                        PurchasedItemInfo(
                            itemId, transactionInfo = consumeResult.data
                        )
                    )
                }
            }
        }
        val scanResult = ScanResult(purchasedItemInfoList.toList(), failedList.toList())
        return Result.Success(scanResult)
    }

    /**
     * Fails one transaction with the given error. Without purchases it falls back to the latest
     * transaction; otherwise it finishes the transaction keyed by the first purchase account id
     * that has a record.
     */
    private fun callbackFailure(
        purchases: List<Purchase>?,
        error: MSDKError
    ) {
        if (purchases == null) {
            // no purchases given, fall back to the latest transaction record
            transactionRecord.latestTransaction()?.key?.let { transactionKey ->
                transactionRecord.finishTransaction(transactionKey)
                    ?.notifyCallback(Result.Failure(error))
            }
            return
        }
        // The sequence is lazy, so finishTransaction runs only until a record is found, and
        // transactions for later purchases stay open.
        val record = purchases.asSequence().filter {
            it.accountId != null
        }.map {
            // The filter above guarantees accountId is non-null here.
            transactionRecord.finishTransaction(it.accountId!!)
        }.firstOrNull { it != null }
        if (record == null) {
            Logger.i("callback billing failure, no record found")
            return
        }
        record.notifyCallback(Result.Failure(error))
    }

    /**
     * Runs in GlobalScope on the IO dispatcher, so the work is not cancelled with any caller;
     * callbacks are switched to the main thread. If no account id can be generated or no
     * transaction record exists, the purchases are left untouched and nothing is finished.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        GlobalScope.launch(MSDKDispatchers.IO) {
            // obtain the current obfuscated account id first
            val obfuscatedAccountId = when (val result = transactionRecord.generateObfuscatedAccountId()) {
                is Result.Failure -> return@launch
                is Result.Success -> result.data
            }
            // getting current transaction
            val transactionRecord = transactionRecord.getPurchaseTransactionRecord(obfuscatedAccountId) ?: transactionRecord.latestTransaction() ?: return@launch
            purchases.forEach { purchase ->
                if (purchase.isPending && pendingPaymentCacheStorage.needCommitPending(purchase.purchaseToken).not()) {
                    Logger.i("The pending purchase $purchase is still in commit interval")
                    // this purchase is still in commit interval
                    if (purchase.products.firstOrNull() == transactionRecord.itemId) {
                        withContext(Dispatchers.Main.immediate) {
                            transactionRecord.notifyCallback(Result.Failure(PaymentError.PENDING_TRANSACTION))
                        }
                    }
                } else {
                    // Reached by non-pending purchases and by pending ones whose commit interval
                    // has elapsed.
                    val accountId = purchase.accountId
                    // A purchase made under another account is never consumed here. The record's
                    // callback hears about it only if the purchase includes the record's item.
                    if (accountId != obfuscatedAccountId) {
                        Logger.i("Current account id doesn't match the purchase: ${purchase.orderId}")
                        val inScopePurchase = purchase.products.contains(transactionRecord.itemId)
                        if (inScopePurchase) {
                            withContext(Dispatchers.Main.immediate) {
                                transactionRecord.notifyCallback(
                                    Result.Failure(PaymentError.INVALID_ACCOUNT_IDENTIFIER)
                                )
                            }
                        }
                    } else {
                        val accountId = purchase.accountId
                        // Step 5 is recorded before the game data update and the commit.
                        this@GoogleBillingService.transactionRecord.updatePaymentStep(
                            accountId,
                            5
                        )
                        // Stores the order id with the cached game data so obtainGameData can
                        // match it during the commit below.
                        updateGameDataRecordOrderId(purchase)
                        val consumeResult = consumePurchase(purchase)
                        // Every purchase with a matching account is consumed, but only one whose
                        // first product is the record's item reports back, carrying its quantity
                        // on success.
                        if (transactionRecord.itemId == purchase.products.firstOrNull()) {
                            val count = purchase.quantity
                            withContext(Dispatchers.Main.immediate) {
                                when (consumeResult) {
                                    is Result.Success -> {
                                        val info = TransactionInfo(count, consumeResult.data)
                                        transactionRecord.notifyCallback(Result.Success(info))
                                    }
                                    is Result.Failure -> {
                                        transactionRecord.notifyCallback(consumeResult)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Finishes by the generated account id even when none of the purchases matched the
            // record's item.
            this@GoogleBillingService.transactionRecord.finishTransaction(obfuscatedAccountId)
        }
    }

    /**
     * Needs both a product id and an order id; a purchase missing either leaves the cached game
     * data untouched.
     */
    private fun updateGameDataRecordOrderId(purchase: Purchase) {
        val productId = purchase.products.firstOrNull() ?: ""
        val orderId = purchase.orderId ?: ""
        val shouldUpdate = productId.isNotEmpty() && orderId.isNotEmpty()
        if (shouldUpdate) {
            mediator.paymentCache.updateGameData(productId, orderId)
        }
    }

    /**
     * Consume a user's purchase
     *
     * @param purchase the purchase made by user which will consume
     */
    private suspend fun consumePurchase(purchase: Purchase): Result<CommitPaymentResponse> {
        // Checks run in order and stop at the first failure: active token, account id, profile id,
        // matching account with a parsable profile, then product id. Step 6 is recorded before the
        // server commit and step 7 before finalizing on Google Play, so the server sees a purchase
        // before it is consumed or acknowledged.
        val token = getActiveToken()
            ?: return Result.Failure(LoginError.INVALID_TOKEN)

        val accountId = purchase.accountId
        if (accountId == null) {
            val e = PaymentError.INVALID_ACCOUNT_IDENTIFIER withCauseMessage "The purchase order does not belong to any account."
            return Result.Failure(e)
        }
        val profileId = purchase.profileId
        if (profileId == null) {
            val e = PaymentError.INVALID_ACCOUNT_IDENTIFIER withCauseMessage "The purchase order does not have profileId"
            return Result.Failure(e)
        }

        val userInfoResult = findLastUserServerIdAndRoleId(accountId, profileId)
        when (userInfoResult) {
            is Result.Failure -> return userInfoResult
            else -> Unit
        }
        val (serverId, roleId) = (userInfoResult as Result.Success).data

        val itemId = purchase.products.firstOrNull()
        if (itemId == null) {
            val e = PaymentError.PRODUCT_SKU_NOT_FOUND withCauseMessage purchase.orderId
            return Result.Failure(e)
        }

        // Cached billing info supplies the currency, region and micro price sent with the commit.
        val productInfo = mediator.paymentCache.getBillingInfoByTransactionKey(accountId, itemId)
        transactionRecord.updatePaymentStep(purchase.accountId, 6)

        val commitResult = mediator.commitPaymentInfo(
            token,
            serverId,
            roleId,
            purchase,
            productInfo.currency,
            productInfo.region,
            productInfo.priceAmountMicro,
            obtainGameData(purchase, itemId)
        )

        when (commitResult) {
            is Result.Failure -> return commitResult
            is Result.Success -> Unit
        }
        // Game data is cleared only after a successful commit, so a failed commit keeps it for the
        // next attempt.
        mediator.paymentCache.clearGameData(itemId)
        val resp = (commitResult as Result.Success).data

        // Server code 0 counts as normal and 3 as pending; any other code, such as 3001, is
        // neither.
        val isNormal = (resp.code == 0)
        val isPending = (resp.code == 3)
        val isPurchased = (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        Logger.d("after doCommit, isPurchased = $isPurchased, isNormal = $isNormal, isPending = $isPending, rstCode = ${resp.code}")
        // Only a purchase that Google reports as PURCHASED and the server accepted with code 0 is
        // consumed or acknowledged. A server pending code records the commit time for the pending
        // interval check. Every other case leaves the purchase on Google Play.
        if (isPurchased && isNormal) {
            transactionRecord.updatePaymentStep(purchase.accountId, 7)
            val finalizeResult = finalizeOrder(purchase, itemId)
            when (finalizeResult) {
                is Result.Failure -> return finalizeResult
                is Result.Success -> Unit
            }
        } else if (isPending) {
            pendingPaymentCacheStorage.updatePendingCommitTime(purchase.purchaseToken)
        }
        // Google's pending state takes precedence over the server code. A Play-pending purchase
        // gives PENDING_TRANSACTION; a purchased one answered with 3 gives the platform pending
        // error; 3001 gives SUBSCRIPTION_BINDING_FAILED; any other code returns the response as
        // success.
        return if (purchase.isPending)
            Result.Failure(PaymentError.PENDING_TRANSACTION)
        else if (isPending)
            Result.Failure(PaymentError.Platform.GOOGLE_BILLING_PENDING_TRANSACTION)
        else if (resp.code == 3001)
            Result.Failure(PaymentError.SUBSCRIPTION_BINDING_FAILED)
        else
            Result.Success(resp)
    }

    /**
     * Returns the cached game data unless the cache holds a non-empty order id that differs from
     * the purchase's. For example, cached order A with purchase order B gives null, while a cache
     * entry with no order id gives its data.
     */
    private fun obtainGameData(
        purchase: Purchase,
        productId: String
    ): String? {
        val record = mediator.paymentCache.getGameDataRecord(productId) ?: return null
        val cachedId = record.orderId
        val mismatched = !cachedId.isNullOrEmpty() && cachedId != purchase.orderId
        if (mismatched) {
            return null
        }
        return record.gameData
    }

    /**
     * Runs on the main dispatcher. Subscriptions are acknowledged and one-time products consumed;
     * a failed type lookup is returned without touching the purchase.
     */
    private suspend fun finalizeOrder(purchase: Purchase, productId: String): Result<String> {
        return withContext(Dispatchers.Main) {
            when (val isSubs = isSubscription(productId)) {
                is Result.Success -> {
                    val message = if (isSubs.data) {
                        billingApi.acknowledge(purchase)
                    } else {
                        billingApi.consume(purchase)
                    }
                    message
                }
                is Result.Failure -> isSubs
            }
        }
    }

    /**
     * Server and role ids stay strings, as parsed from the profile id.
     */
    private data class LastUserInfo(
        val serverId: String,
        val roleId: String,
    )

    /**
     * Resolves the server and role for a purchase. If either identifier is empty it uses the
     * transaction record's last user info. Otherwise the account id must equal the one generated
     * now, and the profile id must split on '#' into exactly two parts. For example, '12#345'
     * gives server 12 and role 345, '12#3#4' fails the split check, and '#345' fails the empty
     * check below.
     */
    private suspend fun findLastUserServerIdAndRoleId(accountId: String, profileId: String): Result<LastUserInfo> {
        var finalServerId = ""
        var finalRoleId = ""

        if (accountId.isEmpty() || profileId.isEmpty()) {
            val lastUserInfo = transactionRecord.getLastUserInfo()
            finalServerId = lastUserInfo.serverId
            finalRoleId = lastUserInfo.roleId
        } else {
            when (val obfuscatedAccountId = transactionRecord.generateObfuscatedAccountId()) {
                is Result.Failure -> {
                    val e = PaymentError.INVALID_ACCOUNT_IDENTIFIER withCauseMessage "calculate account id failed"
                    return Result.Failure(e)
                }
                is Result.Success -> {
                    if (accountId != obfuscatedAccountId.data) {
                        val e = PaymentError.INVALID_ACCOUNT_IDENTIFIER withCauseMessage "account id is not match"
                        return Result.Failure(e)
                    }
                }
            }

            val split = profileId.split("#")
            if (split.size != 2) {
                val e = PaymentError.INVALID_ACCOUNT_IDENTIFIER withCauseMessage "Invalid profileId format"
                return Result.Failure(e)
            }
            finalServerId = split[0]
            finalRoleId = split[1]
        }

        /**
         * Applies to both branches, so an empty value from either source fails here.
         */
        if (finalServerId.isEmpty() || finalRoleId.isEmpty()) {
            val e = PaymentError.INVALID_ACCOUNT_IDENTIFIER withCauseMessage "Encountered invalid profileId content: serverId: $finalServerId, roleId:$finalRoleId"
            return Result.Failure(e)
        }
        return Result.Success(LastUserInfo(finalServerId, finalRoleId))
    }

    /**
     * Checks whether the given product is a subscription product.
     */
    private suspend fun isSubscription(productId: String): Result<Boolean> {
        val cachedProductType = mediator.paymentCache.getProductType(productId)

        if (cachedProductType.isNotEmpty()) {
            val isSubs = cachedProductType == BillingClient.ProductType.SUBS
            return Result.Success(isSubs)
        }

        val getListResult = billingApi.queryProductDetailsWithType(
            BillingClient.ProductType.SUBS,
            listOf(productId)
        )
        return when (getListResult) {
            is Result.Success -> {
                val subsProductDetails = getListResult.data.firstOrNull { it.productId ==  productId }
                Result.Success(subsProductDetails != null)
            }
            is Result.Failure -> {
                if (getListResult.error.code == PaymentError.PRODUCT_NOT_FOUND.code) {
                    Result.Success(false)
                } else {
                    getListResult
                }
            }
        }
    }

    /**
     * Keys the returned products by product id; if the same id appears twice, associateBy keeps
     * the last one.
     */
    private suspend fun queryProductPrice(
        productType: String,
        idList: List<String>
    ): Result<Map<String, Product>> {
        val getListResult = billingApi.queryProductDetailsWithType(
            productType,
            idList
        )
        return when (getListResult) {
            is Result.Success -> {
                val productDetailsList = getListResult.data
                val priceInfo = productDetailsList.associateBy { it.productId }
                Result.Success(priceInfo)
            }
            is Result.Failure -> getListResult
        }
    }

    /**
     * Fails at once when Play services are unavailable or no channel matches this platform. On
     * success the list holds only the picked channel, with localized prices.
     */
    override suspend fun localizeProductPrice(
        activity: Activity,
        channels: List<PaymentChannel>
    ): Result<List<PaymentChannel>> {
        when (val serviceState = GooglePlayServiceChecker.getServiceState()) {
            is Result.Success -> {
                val pick = channels.pickPaymentChannelByPlatformId()
                return when (pick) {
                    is Result.Success -> {
                        updateProductPrice(pick.data)
                    }
                    is Result.Failure -> {
                        pick
                    }
                }
            }
            is Result.Failure -> {
                return serviceState
            }
        }
    }

    /**
     * Prices one-time and subscription items with two concurrent IO queries; awaitAll returns the
     * one-time result first.
     */
    private suspend fun updateProductPrice(paymentChannel: PaymentChannel): Result<List<PaymentChannel>> {
        val (subscriptionItem, otpItem) = paymentChannel.items.partition {
            it.isSubscription()
        }

        return coroutineScope {
            val updateOtpItemsPriceDeferred = async(MSDKDispatchers.IO) {
                updateItemPrice(BillingClient.ProductType.INAPP, otpItem)
            }
            val updateSubsItemsPriceDeferred = async(MSDKDispatchers.IO) {
                updateItemPrice(BillingClient.ProductType.SUBS, subscriptionItem)
            }

            awaitAll(updateOtpItemsPriceDeferred, updateSubsItemsPriceDeferred)
                .flatMapResults { listResults ->
                    val allDenominations = listResults.flatMap { listResult ->
                        listResult.unwrap()
                    }
                    // Items Play did not return are dropped, so if nothing at all was priced the
                    // channel is reported as missing SKUs instead of coming back empty.
                    if (allDenominations.isEmpty()) {
                        Result.Failure(
                            PaymentError.PRODUCT_SKU_NOT_FOUND withCauseMessage "During product price localization"
                        )
                    } else {
                        Result.Success(listOf(paymentChannel.copy(allDenominations)))
                    }
                }
        }
    }

    /**
     * An empty list returns at once without querying. Each denomination takes its price, currency
     * and micro price from the matching one-time product, or from a subscription's standard offer.
     * Ids that Play did not return are dropped; for example, items A, B and C with only A and C
     * found yield two denominations.
     */
    internal suspend fun updateItemPrice(
        productType: String,
        items: List<Denomination>
    ): Result<List<Denomination>> {
        if (items.isEmpty()) return Result.Success(emptyList())

        val itemIds = items.map { it.itemId }
        val queryResult = queryProductPrice(productType, itemIds)
        when (queryResult) {
            is Result.Success -> {
                val priceList = queryResult.data
                val updatedItems = items.mapNotNull { denomination ->
                    val item = when (val product = priceList[denomination.itemId]) {
                        null -> null
                        is OneTimeProduct -> denomination.copy(
                            price = product.price,
                            priceCurrencyCode = product.currencyCode,
                            microPrice = product.priceAmountMicros
                        )
                        is SubscriptionProduct -> {
                            val offerPricing = product.standardOffer
                            denomination.copy(
                                price = offerPricing.price,
                                priceCurrencyCode = offerPricing.currencyCode,
                                microPrice = offerPricing.priceAmountMicros
                            )
                        }
                    }
                    item
                }
                return Result.Success(updatedItems)
            }
            is Result.Failure -> return queryResult
        }
    }

    override suspend fun getCountryCode(): Result<String> {
        return billingApi.getCountryCode()
    }
}
