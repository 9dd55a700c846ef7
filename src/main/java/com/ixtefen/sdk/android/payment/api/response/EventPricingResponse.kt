package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.PricingEvent

/**
 * The pricing reply, plus the events that price the items.
 */
class EventPricingResponse : PricingResponse() {
    @SerializedName("pricing_events")
    val pricingEvents: List<PricingEvent> = emptyList()
}
