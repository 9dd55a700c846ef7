/*
 * Purchase step that only reports the Google Play services state, whatever the request parameters
 * are.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

class CheckGooglePlayServiceProcessor(
    context: PurchaseContext
) : PaymentProcessor(context) {

    override suspend fun execute(params: PurchaseRequestParams): Result<String> {
        return GooglePlayServiceChecker.getServiceState()
    }
}
