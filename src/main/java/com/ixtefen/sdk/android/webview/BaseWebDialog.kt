/*
 * Hosts a full-window WebView inside a dimmed, untitled, transparent dialog and switches to a
 * subclass-supplied error view when loading fails. onCreate configures the window, calls
 * setupWebView to build and wire the InternalWebView, then sets it as the content. Load failures
 * reach showErrorUI either through onReceiveError or through the front-end error callback.
 * Subclasses supply the error view through createErrorUI and may resize the window through
 * getWindowSize, which show applies after the window is shown.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.lifecycle.lifecycleScope

import com.ixtefen.sdk.android.exts.adjustInputResize
import com.ixtefen.sdk.android.exts.setZoomByGesture
import com.ixtefen.sdk.android.exts.size
import com.ixtefen.sdk.android.utils.DeviceUtils
import com.ixtefen.sdk.android.widget.LifecycleDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base WebView dialog.
 *
 * Subclasses should implement [ErrorUI] and override [createErrorUI]
 */
abstract class BaseWebDialog(
    private val activity: Activity,
) : LifecycleDialog(
    activity,
), WebViewLoadCallback {

    /**
     * Assigned only by setupWebView during onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var webView: InternalWebView

    /**
     * Built on the first error, so createErrorUI always receives the webView that setupWebView has
     * already assigned.
     */
    private val errorUI: ErrorUI by lazy {
        createErrorUI(activity, webView)
    }

    /**
     * Scales a size by 1.25 on tablets, for example 320 becomes 400.0 on a tablet and 320.0
     * otherwise.
     */
    protected fun Int.adjustSizeByDevice(): Float {
        return if (DeviceUtils.isTablet) {
            this * 1.25F
        } else {
            this.toFloat()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView below, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setDimAmount(0.6f)
        window?.setWindowAnimations(0)
        window?.setGravity(Gravity.CENTER)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setupWebView()
        val container = FrameLayout(activity)
        container.addView(webView)
        setContentView(container)
    }

    /**
     * An override must still assign this.webView, because onCreate adds that field to the
     * container right after this call.
     */
    protected open fun setupWebView() {
        val webView = InternalWebView(activity)
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        webView.lifecycleScope = lifecycleScope
        webView.setOnWindowCloseListener { dismiss() }
        webView.setLoadCallback(this)
        webView.setOnFrontEndLoadErrorCallback { showErrorUI() }

        webView.setZoomByGesture(false)

        window?.adjustInputResize(webView)
        this.webView = webView
    }

    protected abstract fun createErrorUI(activity: Activity, webView: InternalWebView): ErrorUI

    override fun onReceiveError(
        webView: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        showErrorUI()
    }

    private fun showErrorUI() {
        // Main.immediate runs at once when already on the main thread and otherwise posts there.
        // The isShowing check keeps the error view from being shown twice when both error paths
        // fire.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            if (errorUI.isShowing) {
                return@launch
            }
            errorUI.show()
        }
    }

    /**
     * The window size for a screen of [screenSize] pixels; full screen unless a subclass says
     * otherwise.
     */
    protected open fun getWindowSize(screenSize: Point): Point {
        return Point(MATCH_PARENT, MATCH_PARENT)
    }

    override fun show() {
        super.show()
        // Set after super.show() so the size applies to the shown window.
        val size = getWindowSize(activity.windowManager.size)
        window?.setLayout(size.x, size.y)
    }

    interface ErrorUI {
        val isShowing: Boolean
        fun show()
    }
}
