package com.ixtefen.sdk.android.login.google

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler

/**
 * Signs the Google account out of this app. The account is forgotten on the device at once; the
 * sign-out sent to Play services is not waited for.
 */
class GoogleUnAuthHandler(private val activity: Activity) : LoginUnAuthHandler {

    override suspend fun unAuthorize(): Boolean {
        return try {
            GoogleSignIn.getClient(activity, GoogleAuthHandler.googleSignInOptions())
                .signOut()
                .addOnCompleteListener { Logger.d("google sign-out finished: ${it.isSuccessful}") }
            true
        } catch (e: Exception) {
            Logger.e(e)
            false
        }
    }
}
