/*
 * Inflates the horizontal navigation bar layout with the given parent as its container and exposes
 * its container view and five button views through WebViewNavigationBar. Callers can then attach
 * browser, back, forward, close and refresh actions without depending on this layout.
 */
package com.ixtefen.sdk.android.webview.widget

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.ixtefen.sdk.android.webview.ui.databinding.GarenaSdkLayoutHorizontalNavigationBarBinding

class WebViewHorizontalNavigationBar(activity: Activity, parent: ViewGroup) :
    WebViewNavigationBar {
    private val binding = GarenaSdkLayoutHorizontalNavigationBarBinding.inflate(
        activity.layoutInflater,
        parent
    )

    /**
     * Callers show, hide or place the whole bar through this view.
     */
    override val root: View = binding.navigationBar
    override val openInBrowserButton: View = binding.btnBrowser
    override val goBackButton: View = binding.btnBack
    override val goForwardButton: View = binding.btnForward
    override val closeButton: View = binding.btnClose
    override val refreshButton: View = binding.btnRefresh
}
