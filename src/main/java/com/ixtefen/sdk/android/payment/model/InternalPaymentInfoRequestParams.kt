package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Wraps PaymentInfoRequestParamsSpec together with the payment
 * channelId, which defaults to the payment platform id.
 */
class InternalPaymentInfoRequestParams internal constructor(
    val params: PaymentInfoRequestParamsSpec,
    val channelId: String = MetaDataProvider.getPaymentPlatformId().toString()
) : PaymentInfoRequestParamsSpec by params {
    /**
     * Uses a fixed channel id instead of the platform id lookup. Every other member still
     * delegates to the given params.
     */
    companion object {
        fun forDummyChannel(paymentInfoParams: PaymentInfoRequestParamsSpec) =
            InternalPaymentInfoRequestParams(
                paymentInfoParams,
                "999999"
            )
    }
}
