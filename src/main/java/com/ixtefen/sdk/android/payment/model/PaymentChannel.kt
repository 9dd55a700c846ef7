package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.PricingResponse

/**
 * A payment channel and the denominations it sells. items comes first: copies pass it by position.
 */
data class PaymentChannel(
    val items: List<Denomination>,
    val channelId: String,
    val name: String,
    val description: String,
    val iconUrl: String,
    val flag: Int,
    val priority: Int = 0,
) {
    internal constructor(channel: PricingResponse.Channel, items: List<Denomination>) : this(
        items = items,
        channelId = channel.id,
        name = channel.info.name,
        description = channel.info.description,
        iconUrl = channel.info.icon,
        flag = channel.info.flag,
        priority = channel.info.priority,
    )
}
