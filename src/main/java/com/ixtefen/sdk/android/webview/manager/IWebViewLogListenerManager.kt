package com.ixtefen.sdk.android.webview.manager

/**
 * Sets the listener that receives a WebView's log lines.
 */
interface IWebViewLogListenerManager {
    /**
     * [includeWebConsoleLog] also forwards the page's console messages.
     */
    fun setLogListener(webViewId: Int, includeWebConsoleLog: Boolean, listener: LogListener)
}
