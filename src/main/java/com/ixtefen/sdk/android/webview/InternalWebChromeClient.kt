/*
 * Routes WebView chrome events to the callbacks held by a WebViewCore. JavaScript dialogs,
 * permission requests, console messages, progress updates and file choosers are forwarded to the
 * matching callback, with webViewCore passed as the view instead of the WebView argument. When no
 * callback is set, the Boolean handlers return false, leaving the WebView to its default handling.
 * Fullscreen custom-view show and hide events go to a separately registered OnCustomViewListener.
 */
package com.ixtefen.sdk.android.webview

import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class InternalWebChromeClient(
    private val webViewCore: WebViewCore
) : WebChromeClient() {

    private var onCustomViewListener: OnCustomViewListener? = null

    fun setOnCustomViewListener(listener: OnCustomViewListener) {
        onCustomViewListener = listener
    }

    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        // Returning false lets the WebView show its own dialog. A callback returning true takes
        // ownership of the JsResult and must confirm or cancel it.
        return webViewCore.getJsCallback()?.onJsAlert(
            view = webViewCore,
            url = url,
            message = message,
            result = result,
        ) ?: false
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        return webViewCore.getJsCallback()?.onJsConfirm(
            view = webViewCore,
            url = url,
            message = message,
            result = result,
        ) ?: false
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // With no interaction callback, the request is neither granted nor denied here.
        webViewCore.getInteractionCallback()?.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        webViewCore.getInteractionCallback()?.onPermissionRequestCanceled(request)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        onCustomViewListener?.onShowCustomView(view, callback)
    }

    /**
     * Drops requestedOrientation and forwards to the two-argument overload, so listeners see one
     * form of the call.
     */
    @Deprecated("Deprecated in Java",
        ReplaceWith("onShowCustomView(view, callback)"))
    override fun onShowCustomView(
        view: View,
        requestedOrientation: Int,
        callback: CustomViewCallback
    ) {
        onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        onCustomViewListener?.onHideCustomView()
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return webViewCore.getConsoleCallback()?.onConsoleMessage(consoleMessage) ?: false
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        webViewCore.getLoadCallback()?.onProgressChanged(webViewCore, newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A callback returning true must eventually invoke filePathCallback, and returning false
        // lets the WebView handle the chooser itself.
        return webViewCore.getInteractionCallback()?.onShowFileChooser(
            webViewCore,
            filePathCallback,
            fileChooserParams,
        ) ?: false
    }

    /**
     * Receives the fullscreen view and its CustomViewCallback on show, and a matching hide call
     * when the page leaves fullscreen.
     */
    interface OnCustomViewListener {

        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)

        fun onHideCustomView()

    }
}
