/*
 * Lets page script start a login on a given platform type. The work is posted to the web view, and
 * the first handler whose platformType matches is picked. The window is then closed with a bundle
 * that flags the close as caused by secondary login, and after that the handler is asked to
 * authorize. An unmatched type reports an unsupported-operation error through onFailure.
 */
package com.ixtefen.sdk.android.login.jsInterface

import android.os.Bundle
import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * JS interface exposed as `msdkAccount`, used for core auth functionality.
 */
class LoginCoreJsInterface(
    private val webView: InternalWebView,
    private val secondaryLoginAuthHandlers: List<SecondaryLoginAuthHandler>,
    private val onFailure: (MSDKError) -> Unit,
) : JsInterface {

    /**
     * The name page script uses to reach this object.
     */
    override val name: String = "msdkAccount"

    @JavascriptInterface
    fun login(platformType: Int) {
        // Methods marked JavascriptInterface run off the UI thread, so the view work is posted to
        // the web view.
        webView.post {
            // If several handlers share a platform type, only the first in the list is used.
            val secondaryLoginAuthHandler = secondaryLoginAuthHandlers.firstOrNull { it.platformType == platformType }
            if (secondaryLoginAuthHandler != null) {
                Bundle().apply {
                    putBoolean(CLOSE_WEBVIEW_BY_SECONDARY_LOGIN, true)
                }.also {
                    // The window is closed before authorize runs, so the close flag is set before
                    // the secondary login starts.
                    webView.closeWindow(it)
                }
                secondaryLoginAuthHandler.authorize(LoginParams(platformType))
            } else {
                onFailure(CommonError.UNSUPPORTED_OPERATION)
            }
        }
    }

    internal companion object {
        // key used when close window to mark it from secondary login
        const val CLOSE_WEBVIEW_BY_SECONDARY_LOGIN = "CLOSE_WEBVIEW_BY_SECONDARY_LOGIN"
    }
}
