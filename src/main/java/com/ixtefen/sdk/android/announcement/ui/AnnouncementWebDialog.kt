/*
 * Shows an announcement as a web page in a dialog whose size comes from the announcement data or
 * from defaults chosen by orientation. Web view setup registers a JS interface provider bound to
 * this data before the base setup runs. Showing loads the template URL and notifies the callback.
 * Dismissing unregisters the same provider and notifies the callback again.
 */
package com.ixtefen.sdk.android.announcement.ui

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.announcement.AnnouncementListCallback
import com.ixtefen.sdk.android.announcement.jsInterface.AnnouncementJsInterface
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewExternalUrlLoader
import com.ixtefen.sdk.android.webview.ui.WebViewErrorUI

import kotlin.math.min

class AnnouncementWebDialog(
    private val activity: Activity,
    private val data: AnnouncementListData,
    private val callback: AnnouncementListCallback
) : BaseWebDialog(activity) {

    /**
     * Kept as one instance so the provider unregistered in dismiss is the same object registered
     * in setupWebView.
     */
    private val provider = JsInterfaceRegistry.JsInterfaceProvider {
        listOf(AnnouncementJsInterface(it, data))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A touch outside the window does not cancel the dialog.
        setCanceledOnTouchOutside(false)
    }

    override fun getWindowSize(screenSize: Point): Point {
        return Point(getWindowWidth(screenSize), getWindowHeight(screenSize))
    }

    private fun getWindowWidth(screenSize: Point): Int {
        val webViewWidth = if (data.webviewWidth > 0) {
            data.webviewWidth
        } else {
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> 614
                else -> 348
            }
        }
        // Converts dp to pixels with the display density, rounding by adding 0.5 before
        // truncation; e.g. an adjusted 348 at density 2.0 gives 696.5, which becomes 696, then is
        // capped at the screen width.
        val adjustedWidth =
            webViewWidth.adjustSizeByDevice() * MSDK.application.resources.displayMetrics.density + 0.5f
        return min(adjustedWidth.toInt(), screenSize.x)
    }

    private fun getWindowHeight(screenSize: Point): Int {

        // A non-positive height in the data falls back to the orientation default, the same as for
        // width.
        val webViewHeight = if (data.webviewHeight > 0) {
            data.webviewHeight
        } else {
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> 334
                else -> 604
            }
        }
        val adjustedHeight =
            webViewHeight.adjustSizeByDevice() * MSDK.application.resources.displayMetrics.density + 0.5f
        return min(adjustedHeight.toInt(), screenSize.y)
    }

    override fun createErrorUI(activity: Activity, webView: InternalWebView): ErrorUI =
        WebViewErrorUI(activity, webView)

    override fun setupWebView() {
        // Registered before super.setupWebView so the provider is already in the registry when the
        // base setup runs.
        JsInterfaceRegistry.registerProvider(provider)
        super.setupWebView()
        webView.setUrlCallback(WebViewExternalUrlLoader())
    }

    override fun show() {
        super.show()
        webView.loadUrl(data.templateUrl)
        callback.onDialogShown()
    }

    override fun dismiss() {
        super.dismiss()
        // Balances the registration made in setupWebView.
        JsInterfaceRegistry.unregisterProvider(provider)
        callback.onDialogClosed()
    }
}
