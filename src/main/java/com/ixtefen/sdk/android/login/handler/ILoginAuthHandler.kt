/*
 * A handler that starts authorization from the given login parameters.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.login.model.LoginParams

interface ILoginAuthHandler {
    fun authorize(
        loginParams: LoginParams
    )
}
