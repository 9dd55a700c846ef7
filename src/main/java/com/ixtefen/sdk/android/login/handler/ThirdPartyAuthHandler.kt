package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.CommonError

abstract class ThirdPartyAuthHandler(activity: Activity) :
  BaseThirdPartyAuthHandler<ThirdPartyAuthHandler.StringTokenParams>(activity) {

  fun exchangeToken(userToken: String?) {
    exchangeToken(StringTokenParams(userToken))
  }

  /**
   * The exchange request given with the token, used in place of a [requestExchangeToken] override.
   */
  private var exchangeRequest: (suspend (String, Boolean, LoginScenario) -> Result<AuthTokenResponse>)? = null

  /**
   * Exchanges [userToken] through [request], which gets the token, whether to grant and the
   * scenario.
   */
  fun exchangeToken(
    userToken: String?,
    request: suspend (String, Boolean, LoginScenario) -> Result<AuthTokenResponse>
  ) {
    exchangeRequest = request
    exchangeToken(StringTokenParams(userToken))
  }

  override suspend fun requestExchangeToken(
    tokenParams: StringTokenParams,
    grant: Boolean,
    scenario: LoginScenario
  ): Result<AuthTokenResponse> =
    exchangeRequest?.invoke(tokenParams.token, grant, scenario)
      ?: Result.Failure(CommonError.UNSUPPORTED_OPERATION)

  open class StringTokenParams(userToken: String?) : TokenParams {
    /**
     * A null or empty token is invalid, and token then holds an empty string rather than null.
     */
    override fun isValid() = token.isNotEmpty()
    val token: String = userToken.orEmpty()
  }
}
