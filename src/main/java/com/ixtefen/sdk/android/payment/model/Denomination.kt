/*
 * Holds one purchasable item for a payment screen, with its price and point data and, for
 * subscription items, a nested Subscription record. The nested record is built from a pricing
 * response's channel sub and its optional subscription info. The enum maps the integer status
 * codes to constants. The custom copy replaces only the price-related fields and carries the rest
 * over. Both classes are Parcelable, so they can travel in Android bundles.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcelable
import com.ixtefen.sdk.android.payment.api.response.PricingResponse
import kotlinx.parcelize.Parcelize

@Parcelize
class Denomination(
    val name: String,
    val itemId: String,
    val appPoints: Int,
    val iconUrl: String,
    val price: String,
    val isPromo: Boolean,
    val promoPoints: Int,
    val oneTimePromoPoints: Int,
    val rebateCardId: Long,
    val appItemId: Long,
    val pointName: String,
    val subscription: Subscription? = null,
    val priceCode: String = "",
    val eventId: String = "",
    val microPrice: Long = MICRO_PRICE_DEFAULT_VALUE,
    val localized: Boolean = false,
) : Parcelable {

    /**
     * The internal constructor takes the period and intro fields from sub. When info is null, the
     * status becomes NONE and all three timestamps become 0.
     */
    @Parcelize
    data class Subscription(
        val period: Int,
        val status: Status,
        val lastPaymentTime: Long,
        val introPrice: String,
        val introCurrencyAmount: Double,
        val introCycle: Int,
        val onHoldSince: Long,
        val gracePeriodExpiryTime: Long,
    ) : Parcelable {

        // status == null is possible.
        internal constructor(
            sub: PricingResponse.Channel.Sub,
            info: PricingResponse.SubscriptionInfo?
        ) : this(
            sub.period,
            Status.of(info?.status),
            info?.lastPaymentTime ?: 0L,
            sub.introPrice,
            sub.introCurrencyAmount,
            sub.introCycle,
            info?.onHoldSince ?: 0L,
            info?.gracePeriodExpire ?: 0L
        )

        enum class Status(val value: Int) {
            NONE(-1), // not subscribed
            ACTIVE(0),
            EXPIRED(1),
            CANCELLED(2),
            REVOKED(3),
            TRANSFERRED(4),
            SCHEDULED(5);

            companion object {
                /**
                 * Returns the constant whose value equals status, or NONE when status is null or
                 * matches no constant. For example, 3 gives REVOKED and 9 gives NONE.
                 */
                fun of(status: Int?): Status =
                    values().firstOrNull { status != null && it.value == status } ?: NONE
            }
        }
    }

    fun isSubscription(): Boolean {
        return subscription != null
    }

    /**
     * Each null argument keeps the current value. A non-null price sets localized to true, and
     * once localized is true it stays true in later copies. For example, copy(price = "1.99")
     * gives localized = true.
     */
    @JvmOverloads
    fun copy(
        name: String? = null,
        price: String? = null,
        priceCurrencyCode: String? = null,
        eventId: String? = null,
        microPrice: Long? = null
    ) = Denomination(
        name = name ?: this.name,
        itemId = this.itemId,
        appPoints = this.appPoints,
        iconUrl = this.iconUrl,
        price = price ?: this.price,
        isPromo = this.isPromo,
        promoPoints = this.promoPoints,
        oneTimePromoPoints = this.oneTimePromoPoints,
        rebateCardId = this.rebateCardId,
        appItemId = this.appItemId,
        pointName = this.pointName,
        subscription = this.subscription,
        priceCode = priceCurrencyCode ?: this.priceCode,
        eventId = eventId ?: this.eventId,
        microPrice = microPrice ?: this.microPrice,
        localized = price != null || this.localized
    )

    companion object {
        const val MICRO_PRICE_UNIT: Int = 1_000_000

        const val MICRO_PRICE_DEFAULT_VALUE: Long = -1
    }

}
