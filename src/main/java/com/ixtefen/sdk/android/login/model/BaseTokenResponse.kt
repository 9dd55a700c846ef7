/*
 * Gson fields shared by token responses. Absent fields keep their defaults of empty strings and
 * zeros, and LoginToken.isValid rejects those for the access token and expiry.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

open class BaseTokenResponse {

    @SerializedName("access_token")
    var accessToken: String = ""

    @SerializedName("expiry_time")
    var expiryTimeInSeconds = 0L

    @SerializedName("open_id")
    var openId: String = ""

    @SerializedName("create_time")
    var createTimestamp = 0L

    @SerializedName("platform")
    var platform: Int = 0

    @SerializedName("main_active_platform")
    var primaryPlatform: Int = 0
}
