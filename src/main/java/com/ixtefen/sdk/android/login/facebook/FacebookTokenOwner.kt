/*
 * Exposes the Facebook SDK's current token string, or an empty string when no token is held or it
 * has expired.
 */
package com.ixtefen.sdk.android.login.facebook

import com.facebook.AccessToken
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner

class FacebookTokenOwner : LoginTokenOwner {

    override fun getAccessToken(): String {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken == null || accessToken.isExpired) return ""
        return accessToken.token
    }
}
