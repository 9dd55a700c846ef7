/*
 * Turns a token response into a Result. A non-empty error string becomes a Failure. Otherwise the
 * response fields are copied into a new AuthToken, and its login platform is the caller's
 * platformType, not the response's platform.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.model.MSDKError

internal fun AuthTokenResponse.toAuthToken(platformType: Int, loginError: MSDKError): Result<AuthToken> {
    if (!error.isNullOrEmpty()) {
        val error = TokenErrorReason.toError(error)
        // Error strings that TokenErrorReason does not map fall back to the caller's
        // loginError.
        return Result.Failure(error ?: loginError)
    }
    // The response's platform becomes originalPlatform, which loginPlatform reads back whenever
    // platformType is 0.
    val authToken = AuthToken(accessToken, platform).apply {
        expiryTimeInSeconds = this@toAuthToken.expiryTimeInSeconds
        openId = this@toAuthToken.openId
        refreshToken = this@toAuthToken.refreshToken
        refreshExpiryTimeInSeconds = this@toAuthToken.refreshExpiryTimeInSeconds
        primaryPlatform = this@toAuthToken.primaryPlatform
        this.loginPlatform = platformType
    }

    return Result.Success(authToken)
}
