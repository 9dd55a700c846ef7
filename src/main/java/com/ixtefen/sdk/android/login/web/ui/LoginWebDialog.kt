/*
 * Shows the same web login in a dialog instead of an activity, and reports to a Callback rather
 * than through an activity result. show loads the auth URL built from the login params, and
 * shouldOverrideUrlLoading catches redirect URIs and parses them into a token. A page closing its
 * window counts as user cancellation. Each outcome dismisses the dialog before the callback runs,
 * and dismiss unregisters the JS interface provider registered in setupWebView.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.ui.WebViewErrorUI

internal open class LoginWebDialog(
    activity: Activity,
    private val loginParams: LoginParams,
    private val webAuthConfig: WebAuthConfig,
    private val jsInterfaceProvider: JsInterfaceRegistry.JsInterfaceProvider? = null,
    private val callback: Callback<AuthToken>,
) : BaseWebDialog(activity), InternalWebView.OnWindowCloseListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Neither outside taps nor the back key dismiss the dialog, so it ends through a redirect,
        // a window close or an explicit dismiss.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    override fun createErrorUI(activity: Activity, webView: InternalWebView): BaseWebDialog.ErrorUI {
        return WebViewErrorUI(activity, webView)
    }

    override fun setupWebView() {
        // The optional provider is registered before the base setup runs, and dismiss removes it
        // again.
        jsInterfaceProvider?.let { JsInterfaceRegistry.registerProvider(it) }
        super.setupWebView()
        webView.apply {
            clearCache(true)
            CookieManagerCompat.removeAllCookies()
            setOnWindowCloseListener(this@LoginWebDialog)
        }
    }

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        // Returning true keeps the WebView from loading the redirect URI itself; the token is
        // parsed asynchronously and delivered through onResult.
        if (webAuthConfig.isValidRedirectUri(url)) {
            LoginWebRedirectUriParser(lifecycleScope).getToken(url, loginParams.platformType) { result ->
                onResult(result)
            }
            return true
        } else {
            return super.shouldOverrideUrlLoading(webView, url)
        }
    }

    private fun onResult(result: Result<AuthToken>) {
        dismiss()   // dismiss dialog before calling callback
        callback.onResult(result)
    }

    /**
     * A request from the page to close its window is treated as the user cancelling the login.
     */
    override fun onClose(args: Bundle?) {
        onResult(Result.Failure(CommonError.USER_CANCELLED))
    }

    override fun show() {
        super.show()
        webView.loadUrl(webAuthConfig.buildAuthUrl(loginParams))
    }

    override fun dismiss() {
        super.dismiss()
        jsInterfaceProvider?.let { JsInterfaceRegistry.unregisterProvider(it) }
    }
}
