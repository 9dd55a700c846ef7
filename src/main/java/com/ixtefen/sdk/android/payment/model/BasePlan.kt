/*
 * These classes wrap a Play Billing base plan, keeping its id and ProductDetails and building
 * offers from its subscription offer details. During construction, any offer with no pricing
 * phases or an empty offer token is dropped, and the kept offers stay in input order. Each Offer
 * takes its price, currency, cycle count, billing period and recurrence mode from its cheapest
 * phase.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

class BasePlan(
    val id: String,
    subscriptionOfferDetailsList: List<ProductDetails.SubscriptionOfferDetails>,
    val productDetails: ProductDetails
) {
    val offers: List<Offer>

    init {
        offers = subscriptionOfferDetailsList.mapNotNull { createOffer(it) }
    }

    private fun createOffer(offerDetails: ProductDetails.SubscriptionOfferDetails): Offer? {
        val pricingPhaseList: MutableList<ProductDetails.PricingPhase> =
            offerDetails.pricingPhases.pricingPhaseList
        if (pricingPhaseList.isEmpty()) {
            return null
        }
        if (offerDetails.offerToken.isEmpty()) {
            return null
        }
        return Offer(offerDetails)
    }

    class Offer(subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails) {

        val id = subscriptionOfferDetails.offerId
        val token = subscriptionOfferDetails.offerToken
        val tags = subscriptionOfferDetails.offerTags
        /**
         * minBy keeps the first phase with the lowest priceAmountMicros. With phases at 0 and
         * 4990000 micros, the 0-micro phase is the one used.
         */
        private val pricing = getMinPricingPhase(subscriptionOfferDetails)
        val price = pricing.formattedPrice
        val priceAmountMicros = pricing.priceAmountMicros
        val currencyCode = pricing.priceCurrencyCode
        val cycleCount = pricing.billingCycleCount
        val billingPeriod = pricing.billingPeriod
        val recurrenceMode = pricing.recurrenceMode
    }

}

/**
 * The cheapest phase of the offer. createOffer keeps only offers with at least one phase.
 */
private fun getMinPricingPhase(details: ProductDetails.SubscriptionOfferDetails): ProductDetails.PricingPhase =
    details.pricingPhases.pricingPhaseList.minBy { it.priceAmountMicros }
