/*
 * Holds the state shared by purchase steps for one transaction; productDetails starts null, is set
 * by QueryProductDetailsProcessor and is read by SaveBillingInfoProcessor.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

data class PurchaseContext(
    val activity: Activity,
    val transactionKey: String,
    val mediator: PaymentMediator,
    val token: AuthToken,
    val params: PurchaseRequestParams,
    var billingApi: GoogleBillingAPI,
    val transactionRecord: TransactionRecord,
    var productDetails: Product? = null,
)
