package com.ixtefen.sdk.android.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Forwards load events to the load callback of [webViewCore], passing webViewCore as the view.
 */
class InternalWebViewClient(
    private val webViewCore: WebViewCore
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        webViewCore.getLoadCallback()?.onPageStarted(webViewCore, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        webViewCore.getLoadCallback()?.onPageFinished(webViewCore, url)
    }

    /**
     * WebViewClient's newer overload calls this one for main-frame errors only, so a failed image
     * or script leaves the page's callback untold.
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        webViewCore.getLoadCallback()?.onReceiveError(webViewCore, errorCode, description.orEmpty(), failingUrl.orEmpty())
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return webViewCore.getLoadCallback()?.shouldOverrideUrlLoading(webViewCore, request.url.toString()) ?: false
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return webViewCore.getLoadCallback()?.shouldOverrideUrlLoading(webViewCore, url) ?: false
    }
}
