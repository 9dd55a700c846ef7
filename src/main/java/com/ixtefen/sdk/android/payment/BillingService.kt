/*
 * Declares the billing operations a payment backend offers: purchase and price localization must
 * be implemented, while inventory scanning and country lookup fall back to an
 * unsupported-operation failure unless overridden.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.ScanResult

interface BillingService {

    /**
     * Called when payment is finished.
     */
    fun onTransactionFinish(transactionCount: Int) {}

    /**
     * Results are returned as a Result, and progress is also reported through the given callback.
     */
    suspend fun purchase(
        activity: Activity,
        transactionKey: String,
        token: AuthToken,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback,
    ): Result<String>

    suspend fun localizeProductPrice(
        activity: Activity,
        channels: List<PaymentChannel>
    ): Result<List<PaymentChannel>>

    /**
     * Backends that cannot scan past purchases keep this default and return a failure.
     */
    suspend fun scanPurchaseInventory(
        activity: Activity,
        authToken: AuthToken,
    ): Result<ScanResult> {
        return Result.Failure(CommonError.UNSUPPORTED_OPERATION)
    }

    suspend fun getCountryCode(): Result<String> {
        return Result.Failure(CommonError.UNSUPPORTED_OPERATION)
    }
}
