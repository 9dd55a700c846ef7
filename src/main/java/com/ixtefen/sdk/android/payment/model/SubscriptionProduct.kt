/*
 * Groups a subscription's offer details into base plans and chooses a standard offer used for
 * price reporting.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

class SubscriptionProduct internal constructor(
    productDetails: ProductDetails,
    subscriptionDetails: List<ProductDetails.SubscriptionOfferDetails>
) : Product(productDetails) {

    val basePlans: List<BasePlan>

    /**
     * Computed on first access. first() throws NoSuchElementException if no offer in any plan has
     * a null id.
     */
    val standardOffer: BasePlan.Offer by lazy {
        basePlans.flatMap { it.offers }.first { it.id == null }
    }

    init {
        // Details that share a basePlanId become one BasePlan, and plans left with no offers are
        // dropped.
        basePlans = subscriptionDetails.groupBy { it.basePlanId }
            .map { (basePlanId, details) -> BasePlan(basePlanId, details, productDetails) }
            .filter { it.offers.isNotEmpty() }
    }
}
