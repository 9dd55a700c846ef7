/*
 * Runs Apple sign-in as a web login page. createWebPageConfig builds the OAuth request, and it
 * redirects to LoginConstants.REDIRECT_URL. authorize takes the redirect URL, reads the
 * access_token query parameter and checks it on the IO dispatcher through
 * AccountManagerInternal.inspectToken. It then reports one Result through onResult from the main
 * dispatcher. Separately, shouldInterceptRequest watches for Apple's consent-cancel page and
 * reports USER_CANCELLED.
 */
package com.ixtefen.sdk.android.login.apple.ui

import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppleAuthActivity : LoginWebAuthActivity() {

    override fun createWebPageConfig(loginParams: LoginParams): WebPageConfig {
        val authHost = ApiHostManager.getHost(ApiHostType.OAUTH)
        val url = "${authHost.baseUrl()}/universal/oauth?"
        // response_type "token" asks the server to put the token in the redirect itself. authorize
        // later reads it there as the access_token query parameter.
        val params = mutableMapOf(
            "response_type" to "token",
            "client_id" to MetaDataProvider.appId,
            "platform" to "10",
            "prompt" to "login",
            "redirect_uri" to LoginConstants.REDIRECT_URL,
        )

        return WebPageConfig(
            url,
            redirectUrl = LoginConstants.REDIRECT_URL,
            params,
            hasCrossPageView = false,
            disableTermsNotice = false
        )
    }

    /**
     * Handle intercepted redirect url.
     */
    override fun authorize(url: String, platformType: Int) {
        // Any exception from parsing becomes a null URI, so this case and a null result both end
        // in INVALID_PARAMETERS.
        val redirectUri = try {
            Uri.parse(url)
        } catch (e: Throwable) {
            null
        }
        if (redirectUri == null) {
            val error = CommonError.INVALID_PARAMETERS.withCauseMessage("Redirect url parse failed")
            onResult(Result.Failure(error))
            return
        }
        // getQueryParameter returns null when the parameter is absent. The value is read here and
        // captured by the coroutine, not the URI.
        val token = redirectUri.getQueryParameter("access_token")
        // A missing token and an empty one both fail with INVALID_TOKEN. In either branch,
        // onResult runs on the main dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            if (token.isNullOrEmpty()) {
                val error =
                    LoginError.INVALID_TOKEN.withCauseMessage("Redirect token not found")
                onResult(Result.Failure(error))
            } else {
                val result = inspectAppleToken(token)
                onResult(result)
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        // This is a prefix match, so the cancel URL with any query string also counts. The request
        // is still passed on to super afterwards, not blocked.
        if (url?.startsWith("https://appleid.apple.com/appleauth/auth/oauth/consent/cancel") == true) {
            onResult(CommonError.USER_CANCELLED)
        }
        return super.shouldInterceptRequest(view, url)
    }

    /**
     * Inspect the token and convert the response to an auth token.
     */
    private suspend fun inspectAppleToken(token: String): Result<AuthToken> {
        // inspectToken runs on IO, and withContext brings the result back to the main coroutine in
        // authorize. A Failure is returned unchanged.
        return withContext(MSDKDispatchers.IO) {
            when (val response = AccountManagerInternal.inspectToken(token)) {
                is Result.Success -> {
                    val data = response.data
                    // A response without error keeps the redirect token as access token
                    if (data.error.isNullOrEmpty()) {
                        data.accessToken = token
                    }
                    data.toAuthToken(PlatformType.APPLE,
                        LoginError.LOGIN_FAILED.withCauseMessage("inspect apple token failed"))
                }
                is Result.Failure -> response
            }
        }
    }
}
