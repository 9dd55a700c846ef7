/*
 * Lists the billing client operations the payment code depends on, mostly as suspend functions
 * that return the billing library's own result types. They cover connection control, product and
 * purchase queries, consume and acknowledge, feature checks and the country code lookup.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.model.Product

interface GoogleBillingClientAPI {
    val connectionState: Int
    suspend fun startConnection(): BillingResult
    suspend fun queryProductDetails(skuType: String, productIds: List<String>): ProductDetailsResult
    /**
     * Unlike the other calls, this one returns the SDK's Result wrapper instead of a billing
     * library type.
     */
    suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        product: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean,
    ): Result<String>
    suspend fun consume(purchase: Purchase): ConsumeResult
    suspend fun acknowledge(purchase: Purchase): BillingResult
    suspend fun queryPurchases(skuType: String): PurchasesResult
    suspend fun isFeatureSupported(feature: String): Boolean
    fun isReady(): Boolean
    fun endConnection()
    suspend fun getCountryCode(): Pair<BillingResult, BillingConfig?>
}
