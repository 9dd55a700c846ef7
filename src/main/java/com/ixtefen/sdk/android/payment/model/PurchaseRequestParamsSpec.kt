/*
 * Read-only set of fields that describes one purchase request, implemented by
 * PurchaseRequestParams.
 */
package com.ixtefen.sdk.android.payment.model

import java.util.Locale

interface PurchaseRequestParamsSpec {
    val serverId: Long
    val roleId: Long
    val isOfferPersonalized: Boolean
    val locale: Locale
    val itemId: String
    val eventId: String
    val region: String
    val eventTxnId: String
    val topupLimit: Int?
    val gameData: String?
}
