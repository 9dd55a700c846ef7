package com.ixtefen.sdk.android.webview

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * User interaction the page asks for: file choosing and permissions.
 */
interface WebViewInteractionCallback {
    /**
     * True means [filePathCallback] will be answered; false cancels the chooser.
     */
    fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean = false

    /**
     * Requests are denied unless an implementer grants them.
     */
    fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    fun onPermissionRequestCanceled(request: PermissionRequest) {}
}
