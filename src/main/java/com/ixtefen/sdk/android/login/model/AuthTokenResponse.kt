/*
 * The server token response, extended with a refresh token, its expiry in seconds and an error
 * string that toAuthToken treats as failure.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

class AuthTokenResponse : BaseTokenResponse() {

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("refresh_expiry_time")
    var refreshExpiryTimeInSeconds: Long = 0

    @SerializedName("error")
    var error: String? = null
}
