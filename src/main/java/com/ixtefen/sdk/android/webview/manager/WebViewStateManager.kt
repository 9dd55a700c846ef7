/*
 * Tracks lifecycle and page state for WebViews that the factory maps to integer ids. pause and
 * resume log under that id and forward to the WebView's lifecycle and timer calls; resume skips
 * views that are not shown. One-shot callbacks are kept per id in a concurrent map, and
 * onPageFinished runs and drops them. Progress and loading flags live in a State object held as a
 * view tag and created on first use.
 */
package com.ixtefen.sdk.android.webview.manager

import android.annotation.SuppressLint
import android.webkit.WebView
import com.ixtefen.sdk.android.webview.WebViewCore
import com.ixtefen.sdk.android.webview.ui.R
import java.util.concurrent.ConcurrentHashMap

internal class WebViewStateManager(
    private val factory: WebViewFactory,
    private val webViewLogger: WebViewLogger
) {

    @SuppressLint("ObsoleteSdkInt")
    fun pause(webView: WebViewCore) {
        val webViewId = factory.getId(webView)
        webViewLogger.log(webViewId, "WebView $webViewId pause")
        webView.onPause()
        webView.pauseTimers()
    }

    @SuppressLint("ObsoleteSdkInt", "NewApi")
    fun resume(webView: WebViewCore) {
        // Only a WebView that is currently shown gets resumed
        if (webView.isShown) {
            val webViewId = factory.getId(webView)
            webViewLogger.log(webViewId, "WebView $webViewId resume")
            webView.onResume()
            webView.resumeTimers()
        }
    }

    @PublishedApi
    internal val onPageActions = ConcurrentHashMap<OnPageAction, Int>()

    fun addOnPageAction(webViewId: Int, action: OnPageAction) {
        // The map is keyed by the action, so an action holds one id; registering it again moves it
        // to the new id.
        onPageActions[action] = webViewId
    }

    inline fun <reified T : WebViewStateManager.OnPageAction> removeOnPageAction(webViewId: Int) {
        val iterator = onPageActions.iterator()
        while (iterator.hasNext()) {
            val (onPageAction, registeredWebViewId) = iterator.next()
            if (registeredWebViewId == webViewId && onPageAction is T) {
                iterator.remove()
            }
        }
    }

    fun onPageFinished(webView: WebView) {
        val iterator = onPageActions.iterator()
        while (iterator.hasNext()) {
            val (onPageAction, registeredWebViewId) = iterator.next()
            if (registeredWebViewId == factory.getId(webView)) {
                onPageAction.onPageFinished(webView)
                // Each matching action fires once and is then removed, so a later page load does
                // not run it again.
                iterator.remove()
            }
        }
    }

    private class State(var progress: Int = 0, var isLoading: Boolean = false)

    private fun getState(webViewId: Int): State {
        /**
         * With no WebView for the id, a new unstored State is returned: setters are lost and
         * getters give 0 and false.
         */
        val webView = factory.getWebView(webViewId) ?: return State()
        val tag = webView.getTag(R.id.tag_state)
        return if (tag is State) tag else State().also { webView.setTag(R.id.tag_state, it) }
    }

    fun setProgress(webViewId: Int, progress: Int) {
        getState(webViewId).progress = progress
    }

    fun getProgress(webViewId: Int): Int {
        return getState(webViewId).progress
    }

    fun setLoading(webViewId: Int, loading: Boolean) {
        getState(webViewId).isLoading = loading
    }

    fun isLoading(webViewId: Int): Boolean {
        return getState(webViewId).isLoading
    }

    /**
     * False when the factory has no WebView for the id.
     */
    fun isShowing(webViewId: Int): Boolean = factory.getWebView(webViewId)?.isShown ?: false

    fun interface OnPageAction {
        fun onPageFinished(webView: WebView)
    }
}
