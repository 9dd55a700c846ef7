package com.ixtefen.sdk.android.payment.model

/**
 * A rebate card option and where the user stands with it.
 */
class RebateOptionItem(
    val id: Long,
    val info: Info,
    val user: User,
) {
    class Info(
        val name: String,
        description: String,
        val rebateDays: Int,
        val rebateAmount: Int,
    ) {
        val desc: String = description
    }

    class User(
        val owned: Boolean,
        val validToPurchase: Boolean,
        val validToRedeem: Boolean,
        val remainingDays: Int,
    )
}
