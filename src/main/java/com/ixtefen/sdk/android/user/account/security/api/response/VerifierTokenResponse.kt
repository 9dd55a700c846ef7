package com.ixtefen.sdk.android.user.account.security.api.response

import com.google.gson.annotations.SerializedName

/**
 * A created request: its verifier token is needed to send and verify the OTP that confirms it.
 */
internal class VerifierTokenResponse : CommonSecurityVerifierResponse() {
    @SerializedName("verifier_token")
    var verifierToken: String? = null
}
