package com.ixtefen.sdk.android.payment.model

/**
 * What a purchase callback learns besides its result: the eligibility the server gave and the
 * last payment step reached.
 */
data class PaymentExtraInfo(
    val paymentEligibility: PaymentEligibility? = null,
    val paymentStep: Int = 0,
) {
    companion object {
        @JvmStatic
        fun default() = PaymentExtraInfo()
    }
}
