/*
 * Hands a URL to HttpClientManager.autoSwitchHost before loading it into a WebView, builds a UTF-8
 * encoded query string from a string map, and turns pinch zoom and the built-in zoom controls on
 * or off together.
 */
package com.ixtefen.sdk.android.exts

import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.http.HttpClientManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

suspend fun WebView.loadUrlWithAutoSwitch(url: String): Result<String> {
    val result = HttpClientManager.autoSwitchHost(url)
    if (result is Result.Success) {
        loadUrl(result.data)
    }
    // On failure the WebView still loads the original URL, and the failure is returned to the
    // caller.
    if (result is Result.Failure) {
        loadUrl(url)
    }
    return result
}

fun Map<String, String>.toUrlParams(): String {
    val charSet = Charsets.UTF_8.name()
    // For example, {"a b" to "x&y"} becomes "a+b=x%26y"; an UnsupportedEncodingException yields an
    // empty string rather than a partial query.
    return try {
        entries.joinToString("&") {
            URLEncoder.encode(it.key, charSet) +
                "=" +
                URLEncoder.encode(it.value, charSet)
        }
    } catch (e: UnsupportedEncodingException) {
        ""
    }
}

fun WebView.setZoomByGesture(enable: Boolean) {
    settings.apply {
        setSupportZoom(enable)
        builtInZoomControls = enable
    }
}
