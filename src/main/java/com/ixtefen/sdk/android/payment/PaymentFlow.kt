/*
 * Runs one in-app purchase as a fixed chain of processor steps that all share one PurchaseContext.
 * The companion create builds that context from the caller's inputs and the mediator's transaction
 * record. initiate then walks the steps, passing each the context's params. A step's Failure is
 * returned unchanged, and a thrown exception becomes an UNKNOWN_ERROR failure.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class PaymentFlow(private val context: PurchaseContext) {

    /**
     * Creates fresh processor instances on every call, in a fixed order: services check, game data
     * validation, product query, eligibility, billing launch, then saving billing info.
     */
    private fun buildProcessors(context: PurchaseContext): List<PaymentProcessor> {
        return listOf(
            CheckGooglePlayServiceProcessor(context),
            ValidateGameDataProcessor(context),
            QueryProductDetailsProcessor(context),
            ValidatePurchaseEligibilityProcessor(context),
            LaunchBillingFlowProcessor(context),
            SaveBillingInfoProcessor(context)
        )
    }

    // Runs the processors in order; the first failure (or exception) clears the cached game data and ends the flow.
    suspend fun initiate(): Result<String> {
        return try {
            for (processor in buildProcessors(context)) {
                processor.preExecute()
                val result = processor.execute(context.params)
                // postExecute runs before the result is checked, so it also runs for a step that
                // failed.
                processor.postExecute()
                if (result is Result.Failure) {
                    context.mediator.paymentCache.clearGameData(context.params.itemId)
                    return result
                }
            }
            // Reached only when no step returned a Failure.
            Result.SUCCESS
        } catch (e: Exception) {
            context.mediator.paymentCache.clearGameData(context.params.itemId)
            // The exception's message may be null and is passed to withCauseMessage as it is.
            Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage(e.message))
        }
    }

    companion object {
        fun create(
            activity: Activity,
            transactionKey: String,
            mediator: PaymentMediator,
            token: AuthToken,
            params: PurchaseRequestParams,
            billingApi: GoogleBillingAPI
        ): PaymentFlow {
            // transactionRecord is read from the mediator once, when the flow is created.
            return PaymentFlow(
                PurchaseContext(
                    activity = activity,
                    transactionKey = transactionKey,
                    mediator = mediator,
                    token = token,
                    params = params,
                    billingApi = billingApi,
                    transactionRecord = mediator.transactionRecord
                )
            )
        }
    }
}
