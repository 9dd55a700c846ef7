/*
 * Contract for refreshing a session's token, with the result delivered through the callback; as a
 * fun interface, a lambda can implement it.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession

fun interface LoginTokenRefresher {
    fun refreshToken(
        session: LoginSession, loginParams: LoginParams, callback: Callback<AuthToken>
    )
}
