/*
 * Asks the backend service whether this purchase is allowed in the requested region, stores the
 * answer on the transaction record and turns it into success or a PAYMENT_NOT_ELIGIBLE failure. It
 * needs context.productDetails to be set before execute runs; otherwise it fails with
 * PRODUCT_NOT_FOUND. preExecute marks payment step 3.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

internal class ValidatePurchaseEligibilityProcessor(
    context: PurchaseContext
) : PaymentProcessor(context) {

    override suspend fun preExecute() {
        context.mediator.transactionRecord.updatePaymentStep(context.transactionKey, 3)
    }

    override suspend fun execute(
        params: PurchaseRequestParams
    ): Result<String> {
        // An empty region skips the check entirely, so no eligibility is recorded and product
        // details are not required.
        if (params.region.isEmpty()) return Result.SUCCESS

        val skuDetail = context.productDetails ?: run {
            val error =
                PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("SkuDetail not available before eligibility check.")
            return Result.Failure(error)
        }

        val guestUid = AccountManagerInternal.getGuestUIDIfLogin()
        // A service failure is passed through unchanged, without recording any eligibility.
        return when (val result = context.mediator.gopService.validatePurchaseEligibility(
            token = context.token,
            uid = guestUid,
            params = params,
            priceCurrencyCode = skuDetail.priceCurrencyCode,
            productId = skuDetail.productId,
            topupLimit = params.topupLimit
        )) {
            is Result.Success -> {
                val response = result.data
                // Record the eligibility on the transaction record.
                val eligibility = PaymentEligibility(
                    response,
                    skuDetail.priceCurrencyCode,
                    skuDetail.priceAmountInMicros
                )
                // If no record exists for this key, the eligibility is not stored, but the outcome
                // still follows the response.
                context.mediator.transactionRecord.getPurchaseTransactionRecord(context.transactionKey)
                    ?.let { it.setPaymentEligibilityResponse(eligibility) }

                if (response.eligible) {
                    Result.SUCCESS
                } else {
                    // The cause message carries the region, the currency code and the reason from
                    // the response.
                    val error = PaymentError.PAYMENT_NOT_ELIGIBLE.withCauseMessage(
                        "Payment not allowed in region: ${params.region}, currency: ${skuDetail.priceCurrencyCode}, reason: ${response.reason}"
                    )
                    Result.Failure(error)
                }
            }
            is Result.Failure -> result
        }
    }
}
