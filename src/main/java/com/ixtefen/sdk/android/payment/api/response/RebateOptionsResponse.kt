/*
 * Gson reply carrying the list of rebate options under "rebates".
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class RebateOptionsResponse {
    @SerializedName("rebates")
    val rebates: List<PricingResponse.RebateOptionItem> = emptyList()
}
