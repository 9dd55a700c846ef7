/*
 * Registers at construction a callback sending network URLs not taken by the Play Store step to
 * the external browser, handled only if that succeeds.
 */
package com.ixtefen.sdk.android.webview

import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.openExternalBrowser

class WebViewExternalUrlLoader : WebViewUrlLoader() {

    private val externalUrlCallback = object : WebViewUrlCallback {
        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            return webView.context.openExternalBrowser(url) is Result.Success
        }
    }

    init {
        setExternalUrlCallback(externalUrlCallback)
    }
}
