package com.ixtefen.sdk.android.login.handler

/**
 * Gives the access token a platform's own SDK holds for the user.
 */
interface LoginTokenOwner {
    fun getAccessToken(): String
}
