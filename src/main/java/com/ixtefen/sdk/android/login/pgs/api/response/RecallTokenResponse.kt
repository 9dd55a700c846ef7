/*
 * Gson-mapped recall token entry extending BaseTokenResponse with uid and login_platform, plus a
 * validity check that logs a masked summary first.
 */
package com.ixtefen.sdk.android.login.pgs.api.response

import com.ixtefen.sdk.android.gson.ULongJsonAdapter
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.model.BaseTokenResponse
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

internal class RecallTokenResponse : BaseTokenResponse() {

    @SerializedName("uid")
    @JsonAdapter(ULongJsonAdapter::class)
    var uid: String = ""

    @SerializedName("login_platform")
    var loginPlatform: Int = 0

    fun isValid(): Boolean {
        // the access token itself is masked so it never reaches the logs
        Logger.i("checking recall token response, RecallTokenResponse(platform=$platform, accessToken='"
                + (if (accessToken.isEmpty()) "" else "***") + "', primaryPlatform=$primaryPlatform, loginPlatform=$loginPlatform)")
        // True only when all three inherited or local platform codes are non-zero and the access
        // token is non-empty; uid is not checked.
        return platform != 0
                && primaryPlatform != 0
                && loginPlatform != 0
                && accessToken.isNotEmpty()
    }
}
