package com.ixtefen.sdk.android.login.handler

import android.app.Activity

abstract class ThirdPartyAuthHandler(activity: Activity) :
  BaseThirdPartyAuthHandler<ThirdPartyAuthHandler.StringTokenParams>(activity) {

  fun exchangeToken(userToken: String?) {
    exchangeToken(StringTokenParams(userToken))
  }

  open class StringTokenParams(userToken: String?) : TokenParams {
    /**
     * A null or empty token is invalid, and token then holds an empty string rather than null.
     */
    override fun isValid() = token.isNotEmpty()
    val token: String = userToken.orEmpty()
  }
}
