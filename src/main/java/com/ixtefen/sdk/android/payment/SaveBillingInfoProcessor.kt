/*
 * Copies price data from the product stored on the shared context into the payment cache, keyed by
 * transaction key, and records the product type.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class SaveBillingInfoProcessor(context: PurchaseContext) : PaymentProcessor(context) {
    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        // Fails early if no earlier step has set productDetails on the context.
        val productDetails = context.productDetails ?: return Result.Failure(
            PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("Cannot save billing info because skuDetail is missing.")
        )
        val productId = productDetails.productId
        val currencyCode = productDetails.priceCurrencyCode
        val priceAmountMicros = productDetails.priceAmountInMicros
        // The region comes from the request, not from the product.
        val userRegion = params.region

        context.mediator.paymentCache.saveBillingInfoByTransactionKey(
            productId,
            context.transactionKey,
            currencyCode,
            userRegion,
            priceAmountMicros
        )

        context.mediator.paymentCache.saveProductType(
            productId,
            if (productDetails is OneTimeProduct) "inapp" else "subs"
        )

        return Result.SUCCESS
    }
}
