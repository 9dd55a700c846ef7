/*
 * Runs a login through LoginProxyActivity and sends the outcome on. On success the token is set on
 * the given session and saved in storage chosen from the login params, and then the listener gets
 * TOKEN_AVAILABLE. On failure the listener gets CLOSED_WITH_ERROR with the error from the result.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity

internal class LoginAuthLauncher(private val activity: Activity) {

    fun startLogin(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        // proxy activity
        LoginProxyActivity.login(activity, loginParams) { result ->
            when (result) {
                is Result.Success -> {
                    result.data.let {
                        session.token = it
                        // The storage slot comes from loginParams, not from the default or
                        // ACCOUNT_SWAP builds used in AccountManagerInternal.
                        LoginSharedPref.build(loginParams).saveToken(it)
                        // The status is sent only after both the session and storage hold the
                        // token, so listeners that read either one find it.
                        listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE)
                    }
                }
                is Result.Failure -> {

                    listener.onSessionStatusChanged(
                        LoginSessionStatus.CLOSED_WITH_ERROR,
                        result.error
                    )
                }
            }
        }
    }
}
