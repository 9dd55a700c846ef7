package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse

data class PaymentEligibility(
    /**
     * Eligibility for user to pay for current purchase item
     */
    val eligible: Boolean,
    /**
     * Reason if user is not eligible
     */
    val reason: String,
    /**
     * Payment limit of current user
     */
    val totalLimitInLocalCurrency: Double,
    /**
     * Payment remaining amount of current user
     */
    val remainingAmountInLocalCurrency: Double,
    /**
     * Currency code of amount for current user
     */
    val currencyCode: String,
    /**
     * Price of product in micros
     */
    val priceAmountMicros: Long = 0L,
    /**
     * Single limit amount of payment
     */
    val singleLimitAmountInLocalCurrency: Double,
) {
    /**
     * Eligibility and amounts come from the response. Currency code and micros price come from the
     * caller, e.g. 1.99 is 1_990_000 micros. The response's totalLimitInCurrency fills
     * totalLimitInLocalCurrency.
     */
    internal constructor(response: PaymentEligibilityResponse, currencyCode: String, priceAmountMicros: Long) : this(
        eligible = response.eligible,
        reason = response.reason,
        totalLimitInLocalCurrency = response.totalLimitInCurrency,
        remainingAmountInLocalCurrency = response.remainingAmountInLocalCurrency,
        priceAmountMicros = priceAmountMicros,
        currencyCode = currencyCode,
        singleLimitAmountInLocalCurrency = response.singleLimitAmountInLocalCurrency
    )
}
