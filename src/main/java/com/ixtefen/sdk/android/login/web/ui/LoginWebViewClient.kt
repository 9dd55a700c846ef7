/*
 * Hooks a WebView's navigation so that the login page's redirect goes to a Callback instead of
 * loading. Each URL load is checked with WebAuthConfig.isValidRedirectUri: a match goes to
 * handleRedirectUri and is consumed, and any other URL loads normally. Resource interception is
 * passed to the callback, whose default returns null so the WebView fetches as usual. Only
 * main-frame load errors are reported, as ACCESS_TOKEN_EXCHANGE_FAILED.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Catches the login page's redirect to the redirect URI and reports a main-frame load error. The
 * request forms of the WebViewClient callbacks reach these URL forms through their defaults.
 */
open class LoginWebViewClient(
    private val webAuthConfig: WebAuthConfig,
    private val callback: Callback
) : WebViewClient() {

    interface Callback {
        fun onReceivedError(error: MSDKError)

        fun handleRedirectUri(url: String)

        fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? = null
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (webAuthConfig.isValidRedirectUri(url)) {
            callback.handleRedirectUri(url)
            return true
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return callback.shouldInterceptRequest(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Only a failure of the page itself is reported; errors on images, scripts or other
        // subresources are dropped.
        if (request.isForMainFrame) {
            callback.onReceivedError(LoginError.ACCESS_TOKEN_EXCHANGE_FAILED)
        }
    }
}
