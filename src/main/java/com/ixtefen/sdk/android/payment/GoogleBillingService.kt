package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.payment.model.Denomination

/**
 * Subscriptions map to SUBS and every other denomination maps to INAPP.
 */
val Denomination.skuType: String
    get() = if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

/**
 * A pending purchase has not finished payment yet.
 */
fun Purchase.isPending() = this.purchaseState == Purchase.PurchaseState.PENDING

/**
 * Null when the purchase has no account identifiers.
 */
val Purchase.accountId: String?
    get() = accountIdentifiers?.obfuscatedAccountId

val Purchase.profileId: String?
    get() = accountIdentifiers?.obfuscatedProfileId
