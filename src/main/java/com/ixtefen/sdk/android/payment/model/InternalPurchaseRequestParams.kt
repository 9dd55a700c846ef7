package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Wraps PurchaseRequestParamsSpec together with the payment
 * channelId, which defaults to the payment platform id.
 */
class InternalPurchaseRequestParams internal constructor(
    val params: PurchaseRequestParamsSpec,
    val channelId: String = MetaDataProvider.getPaymentPlatformId().toString()
) : PurchaseRequestParamsSpec by params {
    /**
     * Passes a fixed channelId, so the default MetaDataProvider lookup is never evaluated. All
     * other members delegate to params.
     */
    companion object {
        fun forDummyChannel(params: PurchaseRequestParamsSpec) =
            InternalPurchaseRequestParams(
                params,
                "999999"
            )
    }
}
