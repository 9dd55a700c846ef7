/*
 * The server-recommendation reply; the error field and its token handling come from
 * HandleErrorResponse.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.model.LegacyResponseCode

class RecommendedServerResponse : HandleErrorResponse() {
    /**
     * Stays LegacyResponseCode.DEFAULT when the JSON has no result field.
     */
    @SerializedName("result")
    @LegacyResponseCode
    val code: Int = LegacyResponseCode.DEFAULT

    @SerializedName("country")
    val country: String? = null

    @SerializedName("country_code")
    val countryCode: String? = null

    @SerializedName("recommended_server")
    val recommendedServer: String? = null
}
