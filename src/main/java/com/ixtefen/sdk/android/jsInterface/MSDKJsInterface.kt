package com.ixtefen.sdk.android.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.utils.DeviceUtils
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * The SDK's own helpers for pages shown in its web views.
 */
internal class MSDKJsInterface(@Suppress("UNUSED_PARAMETER") webView: InternalWebView) : JsInterface {
    override val name = "msdk"

    /**
     * Copies [text] to the clipboard and tells the user with a toast.
     */
    @JavascriptInterface
    fun copyToClipboard(text: String) {
        DeviceUtils.copyTextToClipboard(name, text)
    }
}
