/*
 * Exposes the active session's token only while isValid passes, either as a nullable value or as a
 * Result that fails with LoginError.INVALID_TOKEN.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken

internal fun getActiveToken(): AuthToken? {
    return AccountManagerInternal.activeSession?.token?.takeIf { it.isValid() }
}


internal fun obtainActiveToken(): Result<AuthToken> {
    return getActiveToken()?.let { Result.Success(it) } ?: Result.Failure(LoginError.INVALID_TOKEN)
}
