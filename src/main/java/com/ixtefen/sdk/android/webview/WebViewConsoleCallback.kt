package com.ixtefen.sdk.android.webview

import android.webkit.ConsoleMessage

/**
 * Receives the page's console messages. True marks a message as handled.
 */
interface WebViewConsoleCallback {
    fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean
}
