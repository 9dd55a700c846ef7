package com.ixtefen.sdk.android.webview.manager

import com.ixtefen.sdk.android.Callback

interface IJavascriptExecutor {
    /**
     * The script's result value reaches [callback] as a string.
     */
    fun runJavascript(webViewId: Int, javascriptCode: String, callback: Callback<String>)
}
