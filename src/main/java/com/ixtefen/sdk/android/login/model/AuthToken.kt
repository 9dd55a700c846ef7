/*
 * Extends the login token with refresh-token data and a last-inspect time. It also keeps two
 * platform fields read from the v4 cache format, which updateFromV4Cache moves into the current
 * fields. Both mutators return the same instance, so calls can chain.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

class AuthToken(
    accessToken: String,
    originalPlatform: Int,
) : LoginToken(accessToken, originalPlatform) {

    @SerializedName("refresh_expiry_time")
    var refreshExpiryTimeInSeconds = 0L

    @SerializedName("lastInspectTime")
    var lastInspectTimeInSeconds = 0L

    @SerializedName("refreshToken")
    var refreshToken: String? = null

    /**
     * Platform fields of the v4 cache format, migrated by [updateFromV4Cache]
     */
    @SerializedName("main_active_platform")
    private var primaryPlatformV4 = 0

    @SerializedName("login_platform")
    private var loginPlatformV4 = 0

    internal fun updateFromV4Cache(): AuthToken {
        if (primaryPlatformV4 != 0 && primaryPlatform == 0) {
            primaryPlatform = primaryPlatformV4
            primaryPlatformV4 = 0
        }
        // The loginPlatform getter falls back to originalPlatform, so the v4 value is migrated
        // only when the stored and original platforms are both 0.
        if (loginPlatformV4 != 0 && loginPlatform == 0) {
            loginPlatform = loginPlatformV4
            loginPlatformV4 = 0
        }
        return this
    }

    fun resetLastInspectTime(): AuthToken {
        lastInspectTimeInSeconds = 0L
        return this
    }

    /**
     * An expiry of 0 or less never counts as expired. With an expiry of 1000, a current time of
     * 1001 s gives true and 1000 gives false.
     */
    fun isRefreshTokenExpired(): Boolean {
        if (refreshExpiryTimeInSeconds > 0L) {
            val currentTimeInSeconds =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            if (currentTimeInSeconds > refreshExpiryTimeInSeconds) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
