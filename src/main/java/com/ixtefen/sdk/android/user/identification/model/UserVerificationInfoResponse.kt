/*
 * Gson-mapped user verification response that adds status, age group and source to the base
 * fields. It converts into the public UserVerificationInfo and, when its anti-addiction data is
 * complete, into AntiAddictionInfo.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal class UserVerificationInfoResponse : BaseUserVerificationInfoResponse() {
    @VerificationStatus
    @SerializedName("verification_status")
    var verificationStatus: String = ""

    @SerializedName("age_group")
    var ageGroup: String = ""

    @VerifySource
    @SerializedName("verify_source")
    var verifySource: Int = 0

    fun buildInfo(): UserVerificationInfo {
        return UserVerificationInfo(
            verificationStatus = verificationStatus,
            ageGroup = ageGroup,
            verifySource = verifySource,
        )
    }

    /**
     * Returns null unless all four fields are present. For example, JSON without server_time
     * yields null even when the other three fields are set.
     */
    fun buildAntiAddictionInfo(): AntiAddictionInfo? {
        return if (isPlayable == null ||
            nextOpenTime == null ||
            nextCloseTime == null ||
            serverTime == null) {
            null
        } else {
            AntiAddictionInfo(
                isPlayable!!,
                nextOpenTime!!,
                nextCloseTime!!,
                serverTime!!
            )
        }
    }
}
