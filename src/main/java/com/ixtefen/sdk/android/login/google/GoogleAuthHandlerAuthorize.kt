/*
 * Wraps a GoogleAuthHandler as a suspend function value taking a code, grant flag and scenario.
 */
package com.ixtefen.sdk.android.login.google

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthTokenResponse

internal class GoogleAuthHandlerAuthorize(private val receiver: GoogleAuthHandler) : suspend (String, Boolean, LoginScenario) -> Result<AuthTokenResponse> {
    /**
     * Passes all three arguments to exchangeToken and returns its Result unchanged.
     */
    override suspend operator fun invoke(code: String, grant: Boolean, scenario: LoginScenario): Result<AuthTokenResponse> = receiver.exchangeToken(code, grant, scenario)
}
