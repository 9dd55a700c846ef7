/*
 * Defines one purchase step over a shared PurchaseContext: a required execute, plus preExecute and
 * postExecute hooks that do nothing by default.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

abstract class PaymentProcessor(protected val context: PurchaseContext) {
    open suspend fun preExecute() {}
    abstract suspend fun execute(params: PurchaseRequestParams): Result<String>
    open suspend fun postExecute() {}
}
