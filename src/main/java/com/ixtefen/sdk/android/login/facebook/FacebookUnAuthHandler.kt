package com.ixtefen.sdk.android.login.facebook

import com.facebook.login.LoginManager
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler

/**
 * Signs out of Facebook: LoginManager clears the current access token and profile.
 */
class FacebookUnAuthHandler : LoginUnAuthHandler {

    override suspend fun unAuthorize(): Boolean {
        return try {
            LoginManager.getInstance().logOut()
            true
        } catch (e: Exception) {
            Logger.e(e)
            false
        }
    }
}
