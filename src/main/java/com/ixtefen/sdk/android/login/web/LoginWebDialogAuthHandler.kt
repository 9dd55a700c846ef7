/*
 * Runs a web login in a LoginWebDialog shown over the activity instead of in a separate activity.
 * authorize builds the web auth config and gets the dialog from createLoginWebDialog, which
 * subclasses can override to supply their own dialog. It then forwards the dialog's result to the
 * handler's callback if one is set.
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebAuthConfigProvider
import com.ixtefen.sdk.android.login.web.ui.LoginWebDialog

internal abstract class LoginWebDialogAuthHandler(
    private val activity: Activity
) : LoginAuthHandler(activity), WebAuthConfigProvider {

    protected open fun createLoginWebDialog(
        loginParams: LoginParams,
        webAuthConfig: WebAuthConfig,
        callback: Callback<AuthToken>
    ): LoginWebDialog {
        return LoginWebDialog(activity, loginParams, webAuthConfig, callback = callback)
    }

    override fun authorize(loginParams: LoginParams) {
        val dialog = createLoginWebDialog(
            loginParams = loginParams,
            webAuthConfig = createWebAuthConfig(loginParams)
        ) {
            // callback is read when the dialog reports its result, not when the dialog is created.
            callback?.onResult(it)
        }
        dialog.showSafely()
    }
}
