/*
 * Describes one purchase as an immutable, parcelable value that can only be built through the
 * nested Builder. build() fixes the region format, and newBuilder turns an existing request back
 * into a mutable Builder so it can be edited and rebuilt. That Builder can optionally take player
 * and locale fields from a PaymentInfoRequestParams.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcelable
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.utils.LocaleUtils
import kotlinx.parcelize.Parcelize
import java.util.Locale

@Parcelize
class PurchaseRequestParams private constructor(
    override val serverId: Long,
    override val roleId: Long,
    override val locale: Locale,
    override val isOfferPersonalized: Boolean,
    override val itemId: String,
    override val eventId: String,
    override val region: String,
    override val eventTxnId: String,
    override val topupLimit: Int?,
    override val gameData: String?,
) : Parcelable,
    PurchaseRequestParamsSpec {
    fun newBuilder() = Builder(this)

    /**
     * Keeps itemId, eventId, eventTxnId and gameData from this request. It replaces the server,
     * role, locale, personalization, topup limit and region with the values from params.
     */
    fun newBuilder(params: PaymentInfoRequestParams): Builder {
        return newBuilder().also {
            it.serverId = params.serverId
            it.roleId = params.roleId
            it.locale = params.locale
            it.isOfferPersonalized = params.isOfferPersonalized
            it.topupLimit = params.topupLimit
            it.region = params.region
        }
    }

    class Builder {
        var serverId: Long = 0

        var roleId: Long = 0

        /**
         * The default is read from LocaleUtils when each Builder is created, not when build()
         * runs.
         */
        var locale: Locale = LocaleUtils.getLocale()

        var isOfferPersonalized: Boolean = false

        var itemId: String

        var eventId: String

        /**
         * Only code in the same module can assign this, so outside callers get an empty string
         * unless they copy it from an existing request.
         */
        var eventTxnId: String = ""
            internal set

        var region: String = ""

        var topupLimit: Int? = null

        var gameData: String? = null

        constructor(itemId: String, eventId: String) {
            this.itemId = itemId
            this.eventId = eventId
        }

        @Deprecated(message = "Deprecated, this function will be removed in the future release. Please Use PurchaseRequestParams.Builder(itemId) instead.", replaceWith = ReplaceWith("PurchaseRequestParams.Builder(itemId)"))
        constructor(denomination: Denomination) : this(denomination.itemId, denomination.eventId)

        /**
         * Leaves the event id as an empty string.
         */
        constructor(itemId: String) : this(itemId = itemId, eventId = "")

        /**
         * Copies every field, including the module-only eventTxnId, so build() on an unchanged
         * copy gives a request with the same values. Its region is still normalized and uppercased
         * again.
         */
        constructor(params: PurchaseRequestParams) : this(params.itemId, params.eventId) {
            serverId = params.serverId
            roleId = params.roleId
            locale = params.locale
            isOfferPersonalized = params.isOfferPersonalized
            eventTxnId = params.eventTxnId
            region = params.region
            topupLimit = params.topupLimit
            gameData = params.gameData
        }

        /**
         * The region goes through LocaleRegion.normalizedRegion and is then uppercased, so the
         * stored region is always uppercase. An empty default region is passed through the same
         * path.
         */
        fun build(): PurchaseRequestParams {
            return PurchaseRequestParams(
                serverId = serverId,
                roleId = roleId,
                locale = locale,
                isOfferPersonalized = isOfferPersonalized,
                itemId = itemId,
                eventId = eventId,
                region = LocaleRegion.normalizedRegion(region).uppercase(),
                eventTxnId = eventTxnId,
                topupLimit = topupLimit,
                gameData = gameData
            )
        }
    }
}
