package com.ixtefen.sdk.android.login.handler

/**
 * Signs the user out of a platform; returns whether that succeeded.
 */
interface LoginUnAuthHandler {
    suspend fun unAuthorize(): Boolean
}
