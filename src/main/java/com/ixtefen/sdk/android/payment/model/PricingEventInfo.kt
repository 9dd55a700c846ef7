/*
 * Pairs the denominations offered with the pricing events that apply to them.
 */
package com.ixtefen.sdk.android.payment.model

data class PricingEventInfo(
    val denomination: List<Denomination>,
    val events: List<PricingEvent>,
    val localizeResult: LocalizeResult = LocalizeResult.NOT_SPECIFIED
)
