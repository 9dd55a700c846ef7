package com.ixtefen.sdk.android.webview.manager

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children

internal class WebViewContainer(context: Context) : FrameLayout(context) {
    /**
     * Hides the container only when no child is visible. A container with no children is hidden
     * too.
     */
    fun hideIfNeeded() {
        // Keep the container visible as long as there's at least one child that is visible.
        children.forEach {
            if (it.visibility == View.VISIBLE) return
        }

        visibility = View.GONE
    }
}
