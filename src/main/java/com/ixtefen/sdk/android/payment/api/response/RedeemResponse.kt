package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.model.RedeemInfo

/**
 * Reply of a redeem. The error text names why nothing was redeemed, such as
 * "error_already_redeemed".
 */
class RedeemResponse : PaymentBaseResponse() {
    @SerializedName("redeem_list")
    val redeemList: List<RedeemInfo.RedeemResult> = emptyList()

    @SerializedName("total_redeemed")
    val totalRedeemed: Int = 0

    val isSuccess: Boolean
        get() = code == 0 && error.isNullOrEmpty()
}
