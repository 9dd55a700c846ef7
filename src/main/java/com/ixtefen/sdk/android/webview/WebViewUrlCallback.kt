package com.ixtefen.sdk.android.webview

import android.webkit.WebView

/**
 * Decides whether a URL is handled outside the web view. True keeps the web view from loading it.
 */
interface WebViewUrlCallback {
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean = false
}
