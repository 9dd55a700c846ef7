/*
 * With one abstract method, a Kotlin lambda can serve as the listener.
 */
package com.ixtefen.sdk.android.webview.manager

import com.ixtefen.sdk.android.model.LogMessage

fun interface LogListener {
    fun onLog(logMessage: LogMessage)
}
