/*
 * Optional hooks for fullscreen WebView buttons; each defaults to doing nothing.
 */
package com.ixtefen.sdk.android.webview.manager

interface WebViewFullscreenListener {
    fun onOpenInBrowserButtonClick(): Unit {}
    fun onRefreshButtonClick(): Unit {}
    fun onGoBackButtonClick(): Unit {}
    fun onGoForwardButtonClick(): Unit {}
    fun onCloseButtonClick(): Unit {}
}
