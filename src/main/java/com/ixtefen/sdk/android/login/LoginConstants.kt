/*
 * Holds intent extra and result keys for passing login params and outcomes, plus redirect and web
 * auth URLs that are rebuilt from the app id and the OAuth host on every read.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.utils.MetaDataProvider

object LoginConstants {
    const val EXTRA_LOGIN_PARAMS_KEY = "EXTRA_LOGIN_PARAMS_KEY"
    const val RESULT_TOKEN_KEY = "RESULT_TOKEN_KEY"
    const val RESULT_ERROR = "RESULT_ERROR"

    val REDIRECT_URL: String
        get() = "gop${MetaDataProvider.getAppId()}://auth/"

    val WEB_AUTH_URL: String
        get() = ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl() + "/universal/oauth?"
}
