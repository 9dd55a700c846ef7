package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView

import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.log.Logger

import kotlinx.coroutines.CoroutineScope

class InternalWebView : WebViewCore {

    private var onWindowCloseListener: OnWindowCloseListener? = null
    private var videoPlayController: VideoPlayController? = null
    private var onFrontEndLoadErrorCallback: OnFrontEndLoadErrorCallback? = null

    constructor(context: Context) : super(context) {
        // Every constructor ends with these two calls, so a new constructor must make them too.
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(context, attrs, defStyleAttr, privateBrowsing) {
        addJavascriptInterfaces()
        addVideoPlayController()
    }

    /**
     * Every provider's objects are added under their own names. Pages see newly added interfaces
     * only after the next load.
     */
    private fun addJavascriptInterfaces() {
        JsInterfaceRegistry.providers()
            .asSequence()
            .flatMap { it.provide(this) }
            .forEach { addJavascriptInterface(it, it.name) }
    }


    /**
     * The controller exists only when the chrome client is an InternalWebChromeClient and the
     * context is an Activity. Otherwise videoPlayController stays null, and the container and
     * video listener setters do nothing.
     */
    private fun addVideoPlayController() {
        (webChromeClient as? InternalWebChromeClient)
            ?.takeIf { context is Activity }
            ?.also {
                val controller = VideoPlayController(context as Activity, this)
                videoPlayController = controller
                it.setOnCustomViewListener(controller)
            }
    }

    /**
     * Sets a listener to be notified of window close events.
     *
     * @param listener The listener to be notified. Must not be null.
     * @return This WebView instance for method chaining.
     */
    fun setOnWindowCloseListener(listener: OnWindowCloseListener) = apply {
        this.onWindowCloseListener = listener
    }

    /**
     * Sets a callback to be notified of front-end load error events.
     *
     * @param callback The callback to be notified. Must not be null.
     * @return This WebView instance for method chaining.
     */
    fun setOnFrontEndLoadErrorCallback(callback: OnFrontEndLoadErrorCallback) = apply {
        this.onFrontEndLoadErrorCallback = callback
    }

    /**
     * Closes the current window and notifies the listener with optional result data.
     *
     * @param result Optional bundle containing result data to pass to the listener. Defaults to null.
     */
    fun closeWindow(result: Bundle? = null) {
        // Only the listener is told. The view itself is not closed here, and nothing happens when
        // no listener is set.
        onWindowCloseListener?.onClose(result)
    }

    /**
     * Never returns null. With no callback set, an object relying only on the interface's default
     * methods is returned, so callers need no null checks.
     */
    override fun getLoadCallback(): WebViewLoadCallback =
        super.getLoadCallback() ?: object : WebViewLoadCallback {}

    internal fun jsCallback(callbackFunctionName: String, messageId: String): JsCallback {
        return JsCallback(this, callbackFunctionName, messageId)
    }

    fun setUrlCallback(callback: WebViewUrlCallback) = apply {
        // A callback that also implements WebViewLoadCallback becomes the delegate for all load
        // events. Otherwise the current load callback, or the no-op default, keeps them, and only
        // shouldOverrideUrlLoading goes to the URL callback.
        val originalCallback = callback as? WebViewLoadCallback ?: getLoadCallback()
        setLoadCallback(UrlCallbackProxy(originalCallback, callback))
    }

    fun setWebViewContainer(container: ViewGroup?) = apply {
        videoPlayController?.setWebViewContainer(container)
    }

    fun setOnPlayVideoListener(listener: OnPlayVideoListener) = apply {
        videoPlayController?.setOnPlayVideoListener(listener)
    }

    fun pauseVideo() {
        // Only the first video element is paused. With none, the script throws inside the page,
        // and nothing comes back because the result callback is null.
        evaluateJavascript("document.querySelector('video').pause();", null)
    }

    fun onFrontEndLoadError() {
        // Without a callback the event is only logged.
        onFrontEndLoadErrorCallback?.onFrontEndLoadError() ?: Logger.i("onLoadErrorCallback is null")
    }

    private var customScope: CoroutineScope? = null

    override var lifecycleScope: CoroutineScope?
        // The base scope is used until a scope is set.
        get() = customScope ?: super.lifecycleScope
        set(scope) {
            customScope = scope
        }

    /**
     * Interface for listening to window close events.
     * Implementations of this interface can be registered with a WebView to be notified
     * when the window should be closed, with optional result data.
     */
    fun interface OnWindowCloseListener {

        /**
         * Called when the window should be closed.
         *
         * @param result Optional bundle containing result data from the closing context.
         *               May be null if no data needs to be passed.
         */
        fun onClose(result: Bundle?)
    }

    fun interface OnFrontEndLoadErrorCallback {

        fun onFrontEndLoadError()
    }

    // Routes URL overriding to the url callback and everything else to the load callback.
    private class UrlCallbackProxy(
        callback: WebViewLoadCallback,
        private val urlCallback: WebViewUrlCallback,
    ) : WebViewLoadCallback by callback {

        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            return urlCallback.shouldOverrideUrlLoading(webView, url)
        }
    }

}
