/*
 * Checks a purchase request's game data before buying: data over 1024 characters is rejected, and
 * otherwise it is stored in the payment cache under the item ID with this transaction key. If an
 * owned purchase of that item already exists, the request fails as a pending transaction instead.
 * preExecute marks payment step 1.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

internal class ValidateGameDataProcessor(context: PurchaseContext) :
    PaymentProcessor(context) {

    override suspend fun preExecute() {
        context.transactionRecord.updatePaymentStep(context.transactionKey, 1)
    }

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        // Null game data counts as length 0, so only non-null data longer than 1024 characters
        // fails; exactly 1024 passes.
        if ((params.gameData?.length ?: 0) > 1024) {
            val error = CommonError.INVALID_PARAMETERS.withCauseMessage(
                "The length of the game data exceeds the limit."
            )
            return Result.Failure(error)
        }

        val record = context.mediator.paymentCache.getGameDataRecord(params.itemId)
        // With no cached record for this item, the data is saved without querying billing at all.
        if (record == null) {
            context.mediator.paymentCache.saveGameData(
                itemId = params.itemId,
                gameData = params.gameData,
                transactionKey = context.transactionKey
            )
            return Result.SUCCESS
        }

        val result = queryPurchaseById(params.itemId)
        // A billing query failure is returned unchanged and nothing is saved or cleared.
        if (result is Result.Failure) return result
        val purchase = (result as Result.Success).data
        // An empty order ID is treated like a missing one, so it never triggers clearing the
        // cache.
        val orderId = record.orderId?.takeIf { it.isNotEmpty() }
        if (purchase != null) {
            // An owned purchase for this item is still pending; drop stale game data from another order.
            if (orderId != null && purchase.orderId != orderId) {
                context.mediator.paymentCache.clearGameData(params.itemId)
            }
            // The request fails as pending whether or not the cached data was cleared.
            return Result.Failure(PaymentError.PENDING_TRANSACTION)
        }
        // No owned purchase holds the item, so the old record is overwritten with this request's
        // data and key.
        context.mediator.paymentCache.saveGameData(
            itemId = params.itemId,
            gameData = params.gameData,
            transactionKey = context.transactionKey
        )
        return Result.SUCCESS
    }

    // Finds an owned purchase that contains the given product.
    private suspend fun queryPurchaseById(productId: String): Result<Purchase?> {
        val result = context.billingApi.queryAllPurchases()
        if (result is Result.Failure) return result
        val purchases = (result as Result.Success).data
        // Searches every purchase list in the map and returns the first purchase whose products
        // include the ID, or null if none does.
        return Result.Success(purchases.values.flatten().find { productId in it.products })
    }
}
