/*
 * Holds a Gson-mapped transaction record. Defaults mark missing values as an empty string or a -1
 * price, and isValid checks the record against an expected key.
 */
package com.ixtefen.sdk.android.payment.storage.vo

import com.google.gson.annotations.SerializedName

data class TransactionVO(
    @SerializedName("key")
    val key: String = "",
    @SerializedName("currency")
    val currency: String = "",
    @SerializedName("region")
    val region: String = "",
    @SerializedName("price_amount_micros")
    val priceAmountMicro: Long = DEFAULT_PRICE_AMOUNT
) {

    companion object {
        const val DEFAULT_PRICE_AMOUNT = -1L
    }

    /**
     * Valid only on an exact key match, a non-empty currency and a price of zero or more, so the
     * default -1 fails.
     */
    fun isValid(expectedKey: String): Boolean {
        return expectedKey == key && currency.isNotEmpty() && priceAmountMicro >= 0L
    }
}
