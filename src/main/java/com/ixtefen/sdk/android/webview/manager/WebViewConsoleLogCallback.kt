/*
 * Forwards a WebView's JavaScript console messages to WebViewLogger as LogMessages. It does so
 * only when debug logging is on globally and the logger includes console output for this
 * webViewId.
 */
package com.ixtefen.sdk.android.webview.manager

import android.webkit.ConsoleMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.LogMessage
import com.ixtefen.sdk.android.model.LogMessage.Severity
import com.ixtefen.sdk.android.webview.WebViewConsoleCallback

internal class WebViewConsoleLogCallback(
    private val webViewId: Int,
    private val webViewLogger: WebViewLogger,
) : WebViewConsoleCallback {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (Logger.isDebugLogEnabled && webViewLogger.isIncludeWebConsoleLog(webViewId)) {
            // ERROR, WARNING and DEBUG map one to one; any other console level falls back to INFO.
            val severity = when (consoleMessage.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> Severity.ERROR
                ConsoleMessage.MessageLevel.WARNING -> Severity.WARNING
                ConsoleMessage.MessageLevel.DEBUG -> Severity.DEBUG
                else -> Severity.INFO
            }

            val message = LogMessage(
                rawMessage = consoleMessage.message(),
                severity = severity,
                lineNumber = consoleMessage.lineNumber(),
                sourceId = consoleMessage.sourceId(),
            )

            webViewLogger.log(webViewId, message)
        }

        // The same false is returned whether or not the message was logged.
        return false
    }
}
