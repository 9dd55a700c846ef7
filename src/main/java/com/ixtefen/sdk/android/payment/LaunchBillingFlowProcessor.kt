/*
 * Launches the Google Play purchase sheet as one step of a purchase. preExecute records payment
 * step 4 for the transaction key, then execute launches the billing flow with product details
 * already held in the purchase context. The transaction key is passed as the flow's account id,
 * and a successful launch returns the plain Result.SUCCESS.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class LaunchBillingFlowProcessor(context: PurchaseContext) : PaymentProcessor(context) {
    override suspend fun preExecute() {
        context.mediator.transactionRecord.updatePaymentStep(
            context.transactionKey,
            4
        )
    }

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        val productDetails = context.productDetails
            ?: return Result.Failure(
                PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("SkuDetail not available before launching billing flow.")
            )
        return when (
            val launchResult = context.billingApi.launchBillingFlow(
                context.activity,
                context.transactionKey,
                productDetails,
                params.serverId,
                params.roleId,
                params.isOfferPersonalized
            )
        ) {
            is Result.Success -> Result.SUCCESS
            is Result.Failure -> launchResult
        }
    }

}
