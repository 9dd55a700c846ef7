/*
 * Contract for a web page navigation bar: one container view plus one view per navigation action.
 */
package com.ixtefen.sdk.android.webview.widget

import android.view.View

interface WebViewNavigationBar {
    val root: View
    val openInBrowserButton: View
    val goBackButton: View
    val goForwardButton: View
    val closeButton: View
    val refreshButton: View
}
