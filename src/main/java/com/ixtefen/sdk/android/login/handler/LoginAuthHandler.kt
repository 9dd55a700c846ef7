/*
 * Base for auth handlers built on an activity. If that activity implements LoginAuthOwner, it
 * serves as the result callback and supplies the login parameters; otherwise both are null.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams

abstract class LoginAuthHandler(activity: Activity) : ILoginAuthHandler {
    private val owner = activity as? LoginAuthOwner

    val callback: Callback<AuthToken>? = owner

    /**
     * Read from the owner on each access, not cached.
     */
    protected val loginParams: LoginParams?
        get() = owner?.getLoginParams()

    interface LoginAuthOwner : Callback<AuthToken> {
        fun getLoginParams(): LoginParams?
    }
}
