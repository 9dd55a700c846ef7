/*
 * Exposes two page-callable methods under "msdkWebView". Closing and load-error handling are
 * posted to the view's thread.
 */
package com.ixtefen.sdk.android.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.webview.InternalWebView

internal class WebViewJsInterface(private val webView: InternalWebView) : JsInterface {
    override val name = "msdkWebView"
    @JavascriptInterface
    fun close(messageId: String, callbackFunctionName: String) {
        webView.post {
            webView.closeWindow()
        }
        // Reports true right away, before the posted close has run.
        JsCallback(webView, callbackFunctionName, messageId).onResult(true)
    }

    @JavascriptInterface
    fun onInitializeFailed() {
        webView.post {
            webView.onFrontEndLoadError()
        }
    }
}
