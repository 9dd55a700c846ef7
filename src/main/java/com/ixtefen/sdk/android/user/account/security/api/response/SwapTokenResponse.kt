/*
 * Holds the reply to a verified swap OTP and converts it into the public SwapTokenInfo.
 */
package com.ixtefen.sdk.android.user.account.security.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.user.account.security.model.SwapTokenInfo

internal class SwapTokenResponse : CommonSecurityVerifierResponse() {
    @SerializedName("swap_token")
    var swapToken: String? = null

    @SerializedName("expiry_time")
    var expiryTime: Long = 0

    @SerializedName("open_id")
    var openId: String? = null

    /**
     * A missing token or open id becomes an empty string; a missing expiry stays 0.
     */
    fun toSwapTokenInfo() = SwapTokenInfo(swapToken.orEmpty(), expiryTime, openId.orEmpty())
}
