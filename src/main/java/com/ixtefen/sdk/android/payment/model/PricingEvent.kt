package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName

/**
 * An event that prices items, as the event pricing reply gives it; passed on to the game as it is.
 */
class PricingEvent {
    @SerializedName("id")
    val id: Long = 0L

    @SerializedName("type")
    val type: String = ""

    /**
     * Start and end are in seconds.
     */
    @SerializedName("start_time")
    val startTime: Long = 0L

    @SerializedName("end_time")
    val endTime: Long = 0L

    @SerializedName("region")
    val region: String = ""

    @SerializedName("item_ids")
    val itemIds: List<String> = emptyList()
}
