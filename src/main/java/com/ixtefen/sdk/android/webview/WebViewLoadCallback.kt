package com.ixtefen.sdk.android.webview

import android.graphics.Bitmap
import android.webkit.WebView

/**
 * Page load events of a [WebViewCore]. Every method has an empty default, so implementers override
 * only what they handle.
 */
interface WebViewLoadCallback {
    fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {}

    fun onPageFinished(webView: WebView, url: String) {}

    fun onProgressChanged(webView: WebView, newProgress: Int) {}

    fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {}

    /**
     * True keeps the web view from loading [url] itself.
     */
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean = false
}
