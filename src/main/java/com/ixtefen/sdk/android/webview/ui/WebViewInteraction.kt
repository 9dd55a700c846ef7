/*
 * Answers web-view requests to pick files by launching a file chooser on the hosting activity and
 * passing the chosen URIs back to the page's callback. Permission requests are left to the
 * interface's default handling.
 */
package com.ixtefen.sdk.android.webview.ui

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.webview.WebViewInteractionCallback

internal class WebViewInteraction(private val activity: WebViewActivity) : WebViewInteractionCallback {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        launchFileChooser(fileChooserParams.createIntent()) {
            filePathCallback.onReceiveValue(it)
        }
        // Returning true tells WebView that the chooser is handled here, so filePathCallback must
        // be answered, and launchFileChooser answers it on both branches.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        super.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        super.onPermissionRequestCanceled(request)
    }

    private fun launchFileChooser(intent: Intent, resultHandler: (Array<Uri>?) -> Unit) {
        if (PackageManagerUtils.isIntentValid(intent)) {
            FileChooserLauncher(activity, intent, resultHandler).launch()
        } else {
            Logger.i("Cannot open file chooser")
            // Null reports no selection for an intent that PackageManagerUtils.isIntentValid
            // rejects.
            resultHandler(null)
        }
    }
}
