/*
 * Sorts each billing purchase update by response code into one of four abstract outcomes: OK, user
 * cancelled, item already owned, and an unknown error for every other code. The unknown-error
 * outcome also receives the BillingResult so its code can be reported. The purchase list is passed
 * on unchanged and may be null.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

abstract class GoogleBillingCallback : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> onPaymentComplete(purchases)
            BillingClient.BillingResponseCode.USER_CANCELED -> onUserCanceled(purchases)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> onItemAlreadyOwned(purchases)
            else -> onUnknownError(result, purchases)
        }
    }
    abstract fun onPaymentComplete(purchases: List<Purchase>?)
    abstract fun onUserCanceled(purchases: List<Purchase>?)
    abstract fun onItemAlreadyOwned(purchases: List<Purchase>?)
    abstract fun onUnknownError(billingResult: BillingResult, purchases: List<Purchase>?)
}
