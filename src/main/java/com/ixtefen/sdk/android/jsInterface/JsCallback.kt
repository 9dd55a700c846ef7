/*
 * Sends a result back to page JavaScript by running a call to a named callback function in the
 * WebView. It passes the message id and the result as JS literals. If hostWhiteList is called
 * first, the call runs only when window.location.host matches.
 */
package com.ixtefen.sdk.android.jsInterface

import android.webkit.ValueCallback
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.webview.WebViewCore

class JsCallback(
    private val webViewCore: WebViewCore,
    private val callbackFunctionName: String,
    messageId: String,
) {
    /**
     * "true" lets the callback run on any host until hostWhiteList replaces it.
     */
    private var condition: String = "true"
    /**
     * Backslashes are escaped first so later escapes are not doubled; "it's" becomes 'it\'s'.
     */
    private val messageIdPart = "'${messageId.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")}'"

    private fun resultPart(result: Any): String {
        // A non-primitive is JSON-encoded twice, so the page gets a string to parse: a map {a=1}
        // arrives as "{\"a\":1}".
        return when (result) {
            is String -> {
                "'${result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")}'"
            }
            is Number, is Boolean -> result.toString()
            else -> GsonFactory.gson.toJsonOrEmpty(GsonFactory.gson.toJsonOrEmpty(result))
        }
    }

    fun hostWhiteList(vararg whiteListUrl: String): JsCallback {
        if (whiteListUrl.isEmpty()) return this
        // Each host matches itself or any subdomain. Each call replaces the previous condition,
        // and an empty list keeps it.
        condition = whiteListUrl.joinToString(" || ") {
            val escapedHost = it.replace("'", "\\'")
            "(window.location.host === '$escapedHost' || window.location.host.endsWith('.$escapedHost'))"
        }
        return this
    }

    fun onResult(result: Any, resultCallback: ValueCallback<String>? = null) {
        // An empty function name sends nothing, so resultCallback never fires.
        if (callbackFunctionName.isNotEmpty()) {
            val resultPart = resultPart(result)
            val script = """
            if ($condition) {
                $callbackFunctionName($messageIdPart, $resultPart);
            }
        """.trimIndent()
            webViewCore.evaluateJavascript(script, resultCallback)
        }
    }
}
