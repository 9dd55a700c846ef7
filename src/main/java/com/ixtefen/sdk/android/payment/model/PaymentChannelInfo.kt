/*
 * Holds the request parameters with the channels and localization outcome returned for them.
 */
package com.ixtefen.sdk.android.payment.model

data class PaymentChannelInfo(
    val requestParams: PaymentInfoRequestParams,
    val channels: List<PaymentChannel>,
    val localizeResult: LocalizeResult
)
