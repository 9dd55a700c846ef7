/*
 * Holds the payment eligibility reply on top of the code and error checked by PaymentBaseResponse.
 * It says whether the user may pay, gives the remaining, single and total limits in local
 * currency, and a reason text.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class PaymentEligibilityResponse : PaymentBaseResponse() {
    @SerializedName("eligibility")
    var eligible = false

    @SerializedName("remaining_amount_in_local_currency")
    var remainingAmountInLocalCurrency = 0.0

    @SerializedName("single_limit_amount_in_local_currency")
    var singleLimitAmountInLocalCurrency = 0.0

    @SerializedName("total_limit_in_local_currency")
    var totalLimitInCurrency = 0.0

    /**
     * Reason for (in)eligibility
     */
    @SerializedName("eligibility_reason")
    var reason = ""
}
