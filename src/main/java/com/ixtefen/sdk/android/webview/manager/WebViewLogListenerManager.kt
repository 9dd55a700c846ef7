/*
 * Stores one log listener and its web-console flag per web view id in a concurrent map, and
 * forwards log messages to the listener registered for that id.
 */
package com.ixtefen.sdk.android.webview.manager

import com.ixtefen.sdk.android.model.LogMessage
import java.util.concurrent.ConcurrentHashMap

// This class is responsible for log listener and web console log
internal class WebViewLogListenerManager : IWebViewLogListenerManager, WebViewLogger {

    private val listeners = ConcurrentHashMap<Int, LogListenerWrapper>()

    override fun setLogListener(webViewId: Int, includeWebConsoleLog: Boolean, listener: LogListener) {
        // Setting a listener again for the same id replaces the earlier listener and flag.
        listeners[webViewId] = LogListenerWrapper(includeWebConsoleLog, listener)
    }

    fun removeLogListener(webViewId: Int) {
        listeners.remove(webViewId)
    }

    fun clearLogListeners() {
        listeners.clear()
    }

    override fun isIncludeWebConsoleLog(webViewId: Int): Boolean {
        // An id with no listener reports false, and log for such an id does nothing.
        return listeners[webViewId]?.includeWebConsoleLog ?: false
    }

    override fun log(webViewId: Int, logMessage: LogMessage) {
        listeners[webViewId]?.listener?.onLog(logMessage)
    }

    private class LogListenerWrapper(
        val includeWebConsoleLog: Boolean,
        val listener: LogListener
    )
}
