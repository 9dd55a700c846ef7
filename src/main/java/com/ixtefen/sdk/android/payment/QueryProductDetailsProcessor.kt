/*
 * Looks up the requested item through the billing API and stores the matching product on the
 * shared context for later steps.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class QueryProductDetailsProcessor(context: PurchaseContext) : PaymentProcessor(context) {
    override suspend fun preExecute() {
        // Records this step's number against the transaction key.
        context.transactionRecord.updatePaymentStep(context.transactionKey, 2)
    }

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        return when (val result = context.billingApi.queryProductDetails(listOf(params.itemId))) {
            is Result.Success -> {
                // Only an entry whose productId equals itemId counts, so an empty or mismatched
                // list ends in PRODUCT_NOT_FOUND and leaves productDetails unchanged.
                val productDetails = result.data.firstOrNull { it.productId == params.itemId }
                if (productDetails != null) {
                    context.productDetails = productDetails
                    Result.SUCCESS
                } else {
                    Result.Failure(PaymentError.PRODUCT_NOT_FOUND)
                }
            }
            is Result.Failure -> result
        }
    }
}
