package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

/**
 * An in-app product, priced by its one-time purchase offer.
 */
class OneTimeProduct internal constructor(
    productDetails: ProductDetails,
    oneTimePurchaseOfferDetails: ProductDetails.OneTimePurchaseOfferDetails
) : Product(productDetails) {
    /**
     * The price as Play formats it, such as "$1.99".
     */
    val price: String = oneTimePurchaseOfferDetails.formattedPrice
    val currencyCode: String = oneTimePurchaseOfferDetails.priceCurrencyCode
    val priceAmountMicros: Long = oneTimePurchaseOfferDetails.priceAmountMicros
}
