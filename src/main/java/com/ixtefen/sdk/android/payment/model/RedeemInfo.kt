package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse

/**
 * What a redeem gave: one entry per redeemed rebate card and the total redeemed.
 */
class RedeemInfo internal constructor(response: RedeemResponse) {
    val redeemList: List<RedeemResult> = response.redeemList
    val totalRedeemed: Int = response.totalRedeemed
    val errorMessage: String = response.error ?: ""

    class RedeemResult {
        @SerializedName("rebate_card_id")
        val rebateCardId: Long = 0L

        @SerializedName("app_point_amount")
        val appPointAmount: Int = 0

        @SerializedName("error")
        val error: String = ""
    }
}
