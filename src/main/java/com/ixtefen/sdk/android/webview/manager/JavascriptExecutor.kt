/*
 * Runs JavaScript in a WebView found by id through WebViewFactory, and reports the value or a
 * lookup failure to the callback. If WebViewStateManager says the page is still loading, the run
 * is queued as an on-page action and replayed with the loaded WebView.
 */
package com.ixtefen.sdk.android.webview.manager

import android.webkit.WebView
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError

internal class JavascriptExecutor(
    private val factory: WebViewFactory,
    private val stateManager: WebViewStateManager,
) : IJavascriptExecutor {
    override fun runJavascript(webViewId: Int, javascriptCode: String, callback: Callback<String>) {
        val webView = factory.getWebView(webViewId)
        if (webView == null) {
            val error = CommonError.JAVASCRIPT_ERROR.withCauseMessage("WebView $webViewId not found")
            callback.onResult(Result.Failure(error))
            return
        }

        if (stateManager.isLoading(webViewId)) {
            // Defer execution until the page has finished loading.
            stateManager.addOnPageAction(webViewId) { loadedWebView -> runJavascript(loadedWebView, javascriptCode, callback) }
            return
        }

        runJavascript(webView, javascriptCode, callback)
    }

    private fun runJavascript(webView: WebView, javascriptCode: String, callback: Callback<String>) {
        // Only a missing WebView yields Failure; every evaluation reports Success with the raw
        // string evaluateJavascript passes back.
        webView.evaluateJavascript(javascriptCode) { value ->
            callback.onResult(Result.Success(value))
        }
    }
}
