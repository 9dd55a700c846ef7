package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Event configs of a region. The whole reply is cached, so it must read back through Gson as it
 * was written.
 */
class LessIsMoreEventsResponse {
    @SerializedName("version")
    val version: String = ""

    @SerializedName("events")
    val events: List<Event> = emptyList()

    /**
     * Empty when the server reports no error.
     */
    @SerializedName("error")
    val error: String = ""

    class Event {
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

        @SerializedName("config")
        val config: List<Config> = emptyList()

        class Config {
            @SerializedName("item_id")
            val itemId: Long = 0L

            @SerializedName("rebate_id")
            val rebateId: Long = 0L

            @SerializedName("price")
            val price: Double = 0.0

            @SerializedName("extra_info")
            val extraInfo: JsonObject? = null
        }

        /**
         * The extra info is free-form JSON; it is kept as its text, "" when absent.
         */
        object ExtraInfo {
            fun toJsonString(extraInfo: JsonObject?): String = extraInfo?.toString().orEmpty()
        }
    }
}
