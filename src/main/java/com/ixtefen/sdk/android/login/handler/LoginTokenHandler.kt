package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Refreshes a session's token, reporting the new status with the token or the error.
 */
interface LoginTokenHandler {
    fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        onSuccess: (status: LoginSessionStatus, token: AuthToken) -> Unit,
        onError: (status: LoginSessionStatus, error: MSDKError) -> Unit
    )
}
