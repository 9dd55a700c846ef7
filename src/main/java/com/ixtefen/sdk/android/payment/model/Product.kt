/*
 * Wraps a billing ProductDetails as either a one-time or a subscription product. It copies the
 * shared descriptive fields once at construction and reads price and currency from whichever offer
 * fits the subtype.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails

/* exported SDK class */
sealed class Product(val productDetails: ProductDetails) {
    val productId: String = productDetails.productId
    val title: String = productDetails.title
    val name: String = productDetails.name
    val description: String = productDetails.description
    /**
     * For subscriptions, this reads the standard offer, which is the first offer with a null id.
     */
    val priceCurrencyCode: String
        get() = when (this) {
            is OneTimeProduct -> currencyCode
            is SubscriptionProduct -> standardOffer.currencyCode
        }
    val priceAmountInMicros: Long
        get() = when (this) {
            is OneTimeProduct -> priceAmountMicros
            is SubscriptionProduct -> standardOffer.priceAmountMicros
        }

    companion object {
        /**
         * Returns null for product types other than INAPP and SUBS. It also returns null for an
         * in-app product without one-time offer details, and for a subscription whose offer
         * details are null or leave no base plan that has offers.
         */
        fun create(productDetails: ProductDetails): Product? =
            when (productDetails.productType) {
                ProductType.INAPP -> productDetails.oneTimePurchaseOfferDetails?.let { details ->
                    OneTimeProduct(
                        productDetails = productDetails,
                        oneTimePurchaseOfferDetails = details
                    )
                }
                ProductType.SUBS -> productDetails.subscriptionOfferDetails
                    ?.let { details -> SubscriptionProduct(productDetails, details) }
                    ?.takeIf { it.basePlans.isNotEmpty() }

                else -> null
            }
    }
}
