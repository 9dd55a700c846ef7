package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of a purchase commit. Code 3 marks a commit the server keeps pending, and 3001 a
 * subscription it could not bind.
 */
class CommitPaymentResponse : PaymentBaseResponse() {
    /**
     * The commit asks for the transaction id as a string (flag=1).
     */
    @SerializedName("txn_id")
    val commitTxnId: String = ""

    @SerializedName("remaining_days")
    val remainingDays: Int = 0

    @SerializedName("rebate_card_id")
    val rebateCardId: Long = 0L

    @SerializedName("app_point_amount")
    val appPointAmount: Int = 0

    @SerializedName("item_name")
    val itemName: String = ""

    @SerializedName("item_icon_url")
    val itemIconUrl: String = ""
}
