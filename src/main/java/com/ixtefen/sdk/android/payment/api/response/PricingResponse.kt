/*
 * Turns a Gson-parsed pricing reply into the SDK's payment models. toPaymentChannelList keeps the
 * channels whose id matches, and for each one toDenominationList builds a Denomination per SKU.
 * Along the way it drops rebate-card SKUs the user may not buy, sums promo bonuses through
 * calcPromo and joins subscription terms with the subscription info for that channel and SKU. The
 * nested classes mirror the JSON, and their initializers give empty strings, zeros and empty
 * collections where a field is absent. RebateOptionItem converts itself to its model type
 * separately.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.gson.annotations.SerializedName
import kotlin.math.ceil

/**
 * Each section starts empty, so a reply that lacks it yields no channels, promos or rebates rather
 * than an error.
 */
open class PricingResponse {
    @SerializedName("app")
    val app = App()

    @SerializedName("promos")
    val promos = emptyList<Promo>()

    /**
     * The outer key is a channel id, read with channel.id in toDenominationList; the inner key is
     * a SKU id, read in createSubscription.
     */
    @SerializedName("subscriptions")
    val subscriptions: Map<String, Map<String, SubscriptionInfo>> = emptyMap()

    @SerializedName("channels")
    val channels = emptyList<Channel>()

    @SerializedName("rebates")
    val rebates = emptyList<RebateOptionItem>()

    @SerializedName("app_items")
    val appItems = emptyList<PaymentAppItem>()

    /**
     * A null channelId falls back to the platform id from MetaDataProvider as a string. Every
     * channel with that id is kept, duplicates included. If none match, the list is empty.
     */
    fun toPaymentChannelList(channelId: String? = null) =
        channels.asSequence().filter {
            it.id == (channelId ?: MetaDataProvider.paymentPlatformId.toString())
        }.map {
            PaymentChannel(it, toDenominationList(it))
        }.toList()

    private fun toDenominationList(channel: Channel): List<Denomination> {
        // Built once per channel call; if two rebates share an id, associateBy keeps the later
        // one.
        val rebateMap = rebates.associateBy { it.id }
        return channel.items.asSequence().filter {
            // A SKU whose rebateCardId matches no rebate counts as an ordinary item and is kept
            // unconditionally.
            val rebateOptionItem = rebateMap[it.rebateCardId]
            // If it is not a rebateCard or user is eligible to purchase it
            rebateOptionItem == null || rebateOptionItem.user.validToPurchase
        }.map { sku ->
            val (promoPoints, promoPointsFirstTime) = calcPromo(channel, sku)
            // Null when the reply has no subscription info for this channel; a subscription SKU
            // still gets a Subscription, only with null info.
            val subscripInfo = subscriptions[channel.id]
            val subscription = sku.createSubscription(subscripInfo)
            // When the SKU is a known rebate card, the card's name replaces the SKU name in the
            // denomination.
            val rebateCardName = rebateMap[sku.rebateCardId]?.info?.name
            // microPrice is currencyAmount scaled by one million and truncated, so 2.5 becomes
            // 2_500_000. isPromo is true only when the summed bonus is positive.
            Denomination(
                name = rebateCardName ?: sku.name,
                itemId = sku.id,
                appPoints = sku.appPointAmount,
                iconUrl = app.pointIcon,
                price = sku.price,
                isPromo = promoPoints > 0,
                promoPoints = promoPoints,
                oneTimePromoPoints = promoPointsFirstTime,
                rebateCardId = sku.rebateCardId,
                appItemId = sku.appItemId,
                pointName = app.pointName,
                subscription = subscription,
                priceCode = sku.currency,
                microPrice = (sku.currencyAmount * 1_000_000).toLong()
            )
        }.toList()
    }

    /**
     * Destructured by position in toDenominationList as (promoPoints, promoPointsFirstTime), so
     * the field order must stay total first, one-time second.
     */
    private data class PromoInfo(
        val promoTotalAmount: Int = 0,
        val oneTimePromoAmount: Int = 0
    )

    /**
     * Every promo that targets this SKU in this channel, or covers all items, adds
     * ceil(appPointAmount × bonus / 100) once, even if both conditions hold. One-time promos add
     * the same amount to the second total as well. Example: 150 points with bonuses 10 and 5, the
     * 5 one-time, gives 15 + 8 = 23 total and 8 one-time.
     */
    private fun calcPromo(channel: Channel, sku: Channel.Sku): PromoInfo {
        var promoTotalAmount = 0
        var oneTimePromoAmount = 0
        promos.forEach {
            if (it.hasItem(channel.id, sku.id) || it.isOnAllItems) {
                // Int times Double is a Double, so the division by 100f stays in Double; ceil
                // rounds any fraction up, e.g. 7.5 becomes 8.
                val promoAmount = ceil(sku.appPointAmount * it.appPointBonus / 100f).toInt()
                promoTotalAmount += promoAmount
                if (it.isOneTimePromo) {
                    oneTimePromoAmount += promoAmount
                }
            }
        }
        return PromoInfo(promoTotalAmount, oneTimePromoAmount)
    }

    /**
     * Returns null for a SKU without subscription terms; otherwise pairs its Sub with the info
     * stored under this SKU's id, which may be null.
     */
    private fun Channel.Sku.createSubscription(
        subscripInfo: Map<String, SubscriptionInfo>?
    ): Denomination.Subscription? {
        // Copied to a local because subscription is a var, which Kotlin will not smart-cast after
        // a null check.
        val sub = subscription
        if (sub == null) {
            return null
        }

        val info = subscripInfo?.get(id)
        return Denomination.Subscription(sub, info)
    }

    /**
     * Its point icon and point name are copied into every denomination built from the reply.
     */
    class App {
        @SerializedName("point_icon")
        val pointIcon = ""

        @SerializedName("point_name")
        val pointName = ""
    }

    class Promo {
        @SerializedName("id")
        var id = 0L
            private set

        /**
         * When true the promo applies to every SKU of every channel, whatever targetItems holds.
         */
        @SerializedName("is_on_all_items")
        var isOnAllItems = false
            private set

        @SerializedName("is_one_time_promo")
        var isOneTimePromo = false
            private set

        /**
         * Map that maps Channel ID to their available Item IDs
         */
        @SerializedName("target_items")
        val targetItems: Map<String, Set<String>> = emptyMap()

        /**
         * Treated as a percentage of a SKU's app points by calcPromo, which divides it by 100.
         */
        @SerializedName("app_point_bonus")
        var appPointBonus = 0.0
            private set

        /**
         * Check if [channelId] has this [itemId] on promo
         */
        fun hasItem(channelId: String, itemId: String): Boolean {
            // False when the channel has no entry, so an empty targetItems matches nothing.
            return targetItems[channelId]?.contains(itemId) == true
        }
    }

    class SubscriptionInfo {
        /**
         * Timestamp when Grace Period expires
         */
        @SerializedName("grace_period_expire")
        var gracePeriodExpire = 0L
            private set

        /**
         * Timestamp when user goes to on_hold status
         */
        @SerializedName("on_hold_since")
        var onHoldSince = 0L
            private set

        /**
         * Timestamp when user last paid for subscription
         */
        @SerializedName("last_payment_time")
        var lastPaymentTime = 0L
            private set

        /**
         * Stays -1 when the reply omits a status.
         */
        @SerializedName("status")
        val status = -1
    }

    /**
     * Channel
     */
    class Channel {
        /**
         * Compared with the requested id in toPaymentChannelList and used as the channel key into
         * subscriptions and promo targets.
         */
        @SerializedName("id")
        val id = ""

        @SerializedName("info")
        val info = Info()

        /**
         *  Channel Item List
         */
        @SerializedName("items")
        val items = emptyList<Sku>()

        class Info {
            @SerializedName("channel_id")
            val channelId = ""

            @SerializedName("name")
            val name = ""

            @SerializedName("description")
            val description = ""

            @SerializedName("icon")
            val icon = ""

            @SerializedName("flag")
            var flag = 0
                private set

            @SerializedName("priority")
            var priority = 0
                private set
        }

        /**
         * SKU
         */
        class Sku {
            @SerializedName("id")
            val id = ""

            @SerializedName("name")
            val name = ""

            @SerializedName("price")
            val price = ""

            /**
             * Base amount from which calcPromo derives every promo bonus for this SKU.
             */
            @SerializedName("app_point_amount")
            var appPointAmount = 0
                private set

            @SerializedName("currency")
            val currency = ""

            /**
             * Scaled into microPrice when the denomination is built.
             */
            @SerializedName("currency_amount")
            var currencyAmount = 0.0
                private set

            /**
             * Matched against RebateOptionItem.id to decide whether purchase eligibility filters
             * this SKU and whose name it shows.
             */
            @SerializedName("rebate_card_id")
            var rebateCardId = 0L
                private set

            @SerializedName("app_item_id")
            var appItemId = 0L
                private set

            /**
             * Null for a one-off item; non-null makes createSubscription return a Subscription.
             */
            @SerializedName("subscription")
            var subscription: Sub? = null
                private set
        }

        class Sub {
            @SerializedName("period")
            var period = 0
                private set

            @SerializedName("intro_cycle")
            var introCycle = 0
                private set

            @SerializedName("intro_price")
            val introPrice = ""

            @SerializedName("intro_currency_amount")
            var introCurrencyAmount = 0.0
                private set
        }
    }

    /**
     * Found by id from a SKU's rebateCardId; user.validToPurchase decides whether that SKU is
     * listed and info.name renames it.
     */
    class RebateOptionItem {
        @SerializedName("id")
        var id = 0L
            private set

        @SerializedName("info")
        val info = Info()

        @SerializedName("user")
        val user = User()

        class Info {
            @SerializedName("name")
            val name = ""

            // Read from "description" but exposed as desc; convertToModelData passes it back as
            // description.
            @SerializedName("description")
            val desc = ""

            @SerializedName("rebate_days")
            var rebateDays = 0
                private set

            @SerializedName("rebate_amount")
            var rebateAmount = 0
                private set
        }

        class User {
            @SerializedName("owned")
            var owned = false
                private set

            @SerializedName("remaining_days")
            var remainingDays = 0
                private set

            /**
             * Defaults to false, so a rebate card whose reply lacks this flag or the whole user
             * object is left out of the denomination list.
             */
            @SerializedName("valid_to_purchase")
            var validToPurchase = false
                private set

            @SerializedName("valid_to_redeem")
            var validToRedeem = false
                private set
        }

        /**
         * Builds the model type from the same values field by field, passing desc as description;
         * it does not depend on toPaymentChannelList.
         */
        fun convertToModelData(): com.ixtefen.sdk.android.payment.model.RebateOptionItem {
            return com.ixtefen.sdk.android.payment.model.RebateOptionItem(
                id = id,
                info = com.ixtefen.sdk.android.payment.model.RebateOptionItem.Info(
                    name = info.name,
                    description = info.desc,
                    rebateDays = info.rebateDays,
                    rebateAmount = info.rebateAmount
                ),
                user = com.ixtefen.sdk.android.payment.model.RebateOptionItem.User(
                    owned = user.owned,
                    validToPurchase = user.validToPurchase,
                    validToRedeem = user.validToRedeem,
                    remainingDays = user.remainingDays
                )
            )
        }
    }

    class PaymentAppItem {
        @SerializedName("id")
        var id = 0L

        @SerializedName("info")
        var info: Info = Info()

        /**
         * Every parameter has a default, so the class also gets a no-argument constructor that
         * Gson can call before filling the fields.
         */
        class Info(
            /**
             * Item name
             */
            @SerializedName("name")
            val name: String = "",

            /**
             * Item description
             */
            @SerializedName("description")
            val desc: String = "",

            /**
             * Item icon
             */
            @SerializedName("icon")
            val icon: String = ""
        )
    }
}
