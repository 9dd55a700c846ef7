/*
 * Holds the parsed bind-info reply and converts it into the public SecurityVerifierBindInfo.
 */
package com.ixtefen.sdk.android.user.account.security.api.response

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.user.account.security.model.SecurityVerifierBindInfo

internal class BindInfoResponse : CommonSecurityVerifierResponse() {
    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("mobile_to_be")
    var mobileToBe: String? = null

    @SerializedName("email_to_be")
    var emailToBe: String? = null

    /**
     * Seconds until the pending request is carried out.
     */
    @SerializedName("request_exec_countdown")
    var requestExecCountdown: Long = 0

    /**
     * A missing string becomes an empty one, so the model's non-null fields always hold. A missing
     * countdown stays 0, which the model reads as not in cool-down; for example, 120 makes
     * isInCoolDown true.
     */
    fun toBindInfo() = SecurityVerifierBindInfo(
        mobile = mobile.orEmpty(),
        email = email.orEmpty(),
        mobileToBe = mobileToBe.orEmpty(),
        emailToBe = emailToBe.orEmpty(),
        remainingCoolDownTime = requestExecCountdown,
    )
}
