package com.ixtefen.sdk.android.announcement.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * Lets the announcement page read the list it shows; the page closes its dialog through
 * msdkWebView.
 */
internal class AnnouncementJsInterface(
    private val webView: InternalWebView,
    private val data: AnnouncementListData,
) : JsInterface {
    override val name: String = "msdkAnnouncement"

    @JavascriptInterface
    fun getAnnouncementList(messageId: String, callbackFunctionName: String) {
        JsCallback(webView, callbackFunctionName, messageId).onResult(data)
    }
}
