package com.ixtefen.sdk.android.webview

import android.webkit.JsResult
import android.webkit.WebView

/**
 * Answers the page's alert and confirm dialogs. False lets the web view show its own dialog.
 */
interface WebViewJsCallback {
    fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean = false

    fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean = false
}
