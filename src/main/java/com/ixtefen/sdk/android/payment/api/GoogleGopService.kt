/*
 * Commits a completed Google Play purchase to the payment server and reports the outcome as a
 * Result. commitPayment runs on the IO dispatcher and gets a GooglePaymentApi proxy from getApi.
 * It posts the purchase data, signature and quantity along with optional display price fields,
 * unwraps the Response with unwrapPaymentResponse, and turns every failure into PAYMENT_FAILED.
 * The mediator only supplies the two caches passed to GopService.
 */
package com.ixtefen.sdk.android.payment.api

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.GooglePaymentMediator
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.runCatchingError
import kotlinx.coroutines.withContext

internal class GoogleGopService(mediator: GooglePaymentMediator):
    GopService(mediator.paymentCache, mediator.redeemCache) {
    private fun getApi(): GooglePaymentApi {
        return RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON).create(
                GooglePaymentApi::class.java)
    }

    /**
     * Commits a Google Play purchase to the payment server to finalize payment.
     */
    suspend fun commitPayment(
        token: AuthToken,
        serverId: String,
        roleId: String,
        purchase: Purchase,
        currency: String?,
        region: String?,
        priceAmountMicro: Long,
        gameData: String?
    ): Result<CommitPaymentResponse> {
        return withContext(MSDKDispatchers.IO) {
            val result = runCatchingError {
                // openId must be set, because the !! throws inside the runCatchingError block when
                // it is null. An empty region or currency becomes null, and so does a negative
                // priceAmountMicro such as -1, so Retrofit leaves those fields out of the form.
                getApi().commitPayment(
                    token.accessToken,
                    token.openId!!,
                    "2",
                    serverId,
                    roleId,
                    purchase.originalJson,
                    purchase.quantity.toString(),
                    purchase.signature,
                    region?.takeIf { !it.isEmpty() },
                    currency?.takeIf { it.isNotEmpty() },
                    if (priceAmountMicro >= 0) priceAmountMicro else null,
                    gameData
                ).unwrapPaymentResponse()
            }
            // Only the original error's cause is kept, so a failed commit always reaches callers
            // as PAYMENT_FAILED; a success passes through unchanged.
            if (result is Result.Failure) {
                Result.Failure(PaymentError.PAYMENT_FAILED.withCause(result.error.cause))
            } else {
                result
            }
        }
    }

    companion object {
        internal fun create(mediator: GooglePaymentMediator): GoogleGopService {
            return GoogleGopService(mediator)
        }
    }
}
