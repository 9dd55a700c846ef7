/*
 * Gson reply holding the app items; toAppItems maps each server item to an AppItem, copying its
 * id, name, description and icon.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.AppItem

class AppItemResponse {
    @SerializedName("app_items")
    val data: List<PricingResponse.PaymentAppItem> = emptyList()
}

/**
 * Keeps the server's order.
 */
internal fun List<PricingResponse.PaymentAppItem>.toAppItems(): List<AppItem> = map {
    AppItem(it.id, AppItem.Info(it.info.name, it.info.desc, it.info.icon))
}
