package com.ixtefen.sdk.android.payment.model

import java.util.Locale

/**
 * Fields sent when requesting product and pricing info. rebateIds and filterNonRebateOptions only
 * take effect when requireRebateCardsInfo is true.
 */
interface PaymentInfoRequestParamsSpec {
    val region: String
    val serverId: Long
    val roleId: Long
    val isOfferPersonalized: Boolean
    val locale: Locale
    val itemIds: List<String>
    val topupLimit: Int?
    val requireRebateCardsInfo: Boolean

    /**
     * Override this array to specify which non-rebate items to be included in the list of products returned to SDK
     * Will have no effect if requireRebateCardsInfo is false
     */
    val rebateIds: List<String>

    /**
     * For iOS only: match user's SSID to apply AppStore's pricing promotions
     */
    val appItemIds: List<String>

    /**
     * For iOS only: set to true to localize product price to buyer's App Store
     */
    val localizeProductPrice: Boolean

    /**
     * To filter out non-rebate items when just requesting rebateCards info
     * Will have no effect if requireRebateCardsInfo is false
     */
    val filterNonRebateOptions: Boolean
}
