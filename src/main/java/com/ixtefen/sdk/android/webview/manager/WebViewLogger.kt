package com.ixtefen.sdk.android.webview.manager

import com.ixtefen.sdk.android.model.LogMessage

/**
 * Hands log lines of a WebView to whoever listens for that WebView.
 */
internal interface WebViewLogger {
    fun isIncludeWebConsoleLog(webViewId: Int): Boolean

    fun log(webViewId: Int, logMessage: LogMessage)

    fun log(webViewId: Int, message: String) = log(webViewId, LogMessage(message))
}
