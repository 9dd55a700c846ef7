/*
 * A serializable token whose Gson names differ from the server response's. It holds the access
 * token, open id, expiry and platforms. isValid needs a non-empty access token and open id, and an
 * expiry in seconds later than now. For example, an expiry of 1000 is valid when the current time
 * is 999 and invalid when it is 1000.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.concurrent.TimeUnit

open class LoginToken(
    @SerializedName("authToken")
    val accessToken: String,
    @SerializedName("mainPlatform")
    val originalPlatform: Int,
) : Serializable {

    @SerializedName("openId")
    var openId: String? = null

    @SerializedName("expiryTimestamp")
    var expiryTimeInSeconds = 0L

    @SerializedName("mainActivePlatform")
    var primaryPlatform = 0

    // falls back to the original platform when no login platform was stored
    @SerializedName("loginPlatform")
    var loginPlatform = 0
        get() = field.takeUnless { it == 0 } ?: originalPlatform

    fun isValid(): Boolean {
        if (accessToken.isNotEmpty() && openId.isNullOrEmpty().not() && expiryTimeInSeconds > 0L) {
            val currentTimeInSeconds =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            if (currentTimeInSeconds < expiryTimeInSeconds) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
