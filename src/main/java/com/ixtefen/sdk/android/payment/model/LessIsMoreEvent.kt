/*
 * Wraps a LessIsMoreEventsResponse.Event in a value object, copying its scalar fields and turning
 * each nested config into a Config. Equality and hash code cover every field, including the config
 * list, so two events built from identical responses compare equal. Config stores extraInfo as the
 * string from ExtraInfo.toJsonString, so config equality compares that text rather than the
 * response objects.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse

class LessIsMoreEvent(event: LessIsMoreEventsResponse.Event) {

    val id: Long = event.id
    val type: String = event.type
    val startTime: Long = event.startTime
    val endTime: Long = event.endTime
    val region: String = event.region
    /**
     * List equality compares elements in order using Config.equals, so the same configs in a
     * different order make the events unequal.
     */
    val config: List<Config> = event.config.map { Config(it) }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LessIsMoreEvent

        if (id != other.id) return false
        if (type != other.type) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (region != other.region) return false
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        // Fields are combined with the multiplier 31 in the same order that equals checks them, so
        // equal objects get equal hashes.
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + config.hashCode()
        return result
    }

    class Config(config: LessIsMoreEventsResponse.Event.Config) {
        val itemId: Long = config.itemId
        val rebateId: Long = config.rebateId
        val price: Double = config.price
        /**
         * Kept as a String so that equals and hashCode work on plain text.
         */
        val extraInfo: String = LessIsMoreEventsResponse.Event.ExtraInfo.toJsonString(config.extraInfo)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Config

            if (itemId != other.itemId) return false
            if (rebateId != other.rebateId) return false
            if (price != other.price) return false
            if (extraInfo != other.extraInfo) return false

            return true
        }

        override fun hashCode(): Int {
            var result = itemId.hashCode()
            result = 31 * result + rebateId.hashCode()
            result = 31 * result + price.hashCode()
            result = 31 * result + extraInfo.hashCode()
            return result
        }
    }
}
