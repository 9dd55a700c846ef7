/*
 * Gson-mapped base for the user verification response. The skip, identify and guardian flags
 * default to false and the profile strings to empty. The four anti-addiction fields are nullable
 * so that a missing field stays null, and UserVerificationInfoResponse.buildAntiAddictionInfo
 * checks for that to decide whether to build AntiAddictionInfo.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal open class BaseUserVerificationInfoResponse {
    @SerializedName("has_user_skipped")
    var hasSkipped: Boolean = false

    @SerializedName("has_user_identified")
    var hasIdentified: Boolean = false

    @SerializedName("is_guardian")
    var isGuardian: Boolean = false

    @SerializedName("is_playable")
    var isPlayable: Boolean? = null

    @SerializedName("next_open_time")
    var nextOpenTime: Long? = null

    @SerializedName("next_close_time")
    var nextCloseTime: Long? = null

    @SerializedName("server_time")
    var serverTime: Long? = null

    @SerializedName("name")
    var name: String = ""

    @SerializedName("mobile")
    var mobile: String = ""

    @SerializedName("date_of_birth")
    var dateOfBirth: String = ""

    @SerializedName("prefill_mobile")
    var prefillMobile: String = ""
}
