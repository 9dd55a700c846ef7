/*
 * Runs the web view feature for one activity, keyed by an integer web view id: opening,
 * navigation, showing and hiding, closing, clearing caches and cookies, screenshots, custom tabs
 * and JavaScript execution. Web views are looked up through the factory, progress and pause or
 * resume go through the state manager, and display parameters come from the launcher. For an id
 * without a web view, most calls return a default or do nothing. Coroutine work runs in the
 * activity's lifecycle scope. The focus held before the first web view opened is requested again
 * once the container is hidden or empty.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebStorage
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsIntent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DisplayRect
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.utils.FileUtils
import com.ixtefen.sdk.android.webview.CustomTabsManager
import com.ixtefen.sdk.android.webview.WebViewCore
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.model.WebViewParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Default arguments are evaluated in order, so a factory passed in is also the one given to the
 * default state manager, lifecycle observer and launcher. The same log listener manager serves the
 * delegated interface and the launcher.
 */
internal class WebViewManager constructor(
    private val activity: Activity,
    private val webViewContainer: WebViewContainer,

    // inject component
    private val factory: WebViewFactory = WebViewFactory(activity),
    private val logListenerManager: WebViewLogListenerManager =
        WebViewLogListenerManager(),
    private val stateManager: WebViewStateManager = WebViewStateManager(
        factory,
        logListenerManager
    ),
    private val lifecycleObserver: WebViewLifecycleObserver = WebViewLifecycleObserver(
        activity,
        factory,
        stateManager,
        logListenerManager
    ),
    private val launcher: WebViewLauncher = WebViewLauncher(
        activity,
        factory,
        stateManager,
        logListenerManager,
        lifecycleObserver,
        webViewContainer
    )
) : CoroutineScope, IWebViewLogListenerManager by logListenerManager, IJavascriptExecutor {

    internal constructor(activity: Activity) : this(
        activity,
        // create a default instance
        WebViewContainer(activity)
    )

    /**
     * This is the focus held before the first web view opened, which restoreFocusIfNeeded requests
     * again.
     */
    private var originalFocus: View? = null

    private val scope: CoroutineScope = activity.getLifecycleScope()
    /**
     * Delegating to the activity's lifecycle scope makes the launch calls below run in that scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    ////////////////// open interface //////////////////
    fun open(
        url: String,
        rect: DisplayRect,
        params: WebViewParams
    ): Int {
        // Focus is captured only when no web view exists yet, so a second open doesn't overwrite
        // the view to return to.
        if (factory.getAllWebViews().isEmpty()) {
            originalFocus = activity.currentFocus
        }
        return launcher.open(url, rect, params)
    }

    @JvmOverloads
    fun openFullscreen(
        url: String,
        params: WebViewFullscreenParams,
        listener: WebViewFullscreenListener? = null
    ): Int = launcher.openFullscreen(
        url,
        params,
        listener
    )

    fun canGoBack(webViewId: Int): Boolean {
        return factory.getWebView(webViewId)?.canGoBack() ?: false
    }

    fun goBack(webViewId: Int) {
        if (canGoBack(webViewId)) {
            factory.getWebView(webViewId)?.goBack()
        }
    }

    fun canGoForward(webViewId: Int): Boolean {
        return factory.getWebView(webViewId)?.canGoForward() ?: false
    }

    fun goForward(webViewId: Int) {
        if (canGoForward(webViewId)) {
            factory.getWebView(webViewId)?.goForward()
        }
    }

    fun getLoadUrl(webViewId: Int): String {
        return factory.getWebView(webViewId)?.url ?: ""
    }

    fun getLoadingProgressPercentage(webViewId: Int): Double {
        val percentage = stateManager.getProgress(webViewId)
        // Progress from the state manager is treated as 0 to 100 and scaled to a fraction, so 45
        // becomes 0.45.
        return percentage / 100.0
    }

    fun isLoading(webViewId: Int): Boolean = stateManager.isLoading(webViewId)

    fun reload(webViewId: Int) {
        factory.getWebView(webViewId)?.reload()
    }

    /**
     * Both the container and the web view are made visible, because hide may have left either one
     * gone. The web view is then focused and resumed.
     */
    private fun show(webView: WebViewCore) {
        webViewContainer.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        webView.requestFocus()

        stateManager.resume(webView)
    }

    fun show(webViewId: Int) {
        val webView = factory.getWebView(webViewId) ?: return

        val webViewParams = launcher.getWebViewParams(webViewId)
        // While a web view with deferred display is still loading, show does nothing.
        if (webViewParams.deferredDisplay && stateManager.isLoading(webViewId)) {
            return
        }

        show(webView)
    }

    fun isShowing(webViewId: Int): Boolean = stateManager.isShowing(webViewId)

    fun hide(webViewId: Int) {
        val webView = factory.getWebView(webViewId) ?: return
        val webViewParams = launcher.getWebViewParams(webViewId)
        if (webViewParams.deferredDisplay && stateManager.isLoading(webViewId)) {
            // remove DeferredDisplayAction
            val iterator = stateManager.onPageActions.iterator()
            while (iterator.hasNext()) {
                val (action, value) = iterator.next()
                if (value == webViewId && action is WebViewLauncher.DeferredDisplayAction) {
                    iterator.remove()
                }
            }
        }

        hide(webView)
    }

    private fun hide(webViewCore: WebViewCore) {
        // The web view is paused before it is set to GONE. Focus is restored last, because
        // restoreFocusIfNeeded checks the container's visibility and child count after the
        // container has decided whether to hide.
        stateManager.pause(webViewCore)
        webViewCore.visibility = View.GONE

        webViewContainer.hideIfNeeded()

        restoreFocusIfNeeded()
    }

    private fun restoreFocusIfNeeded() {
        // restore focus once the container is hidden or empty
        if (webViewContainer.visibility == View.VISIBLE && webViewContainer.childCount != 0) return
        originalFocus?.requestFocus()
    }

    fun getUserAgent(webViewId: Int): String {
        return factory.getWebView(webViewId)?.settings?.userAgentString
                // sometimes user agent may be null, return empty value
            ?: ""
    }

    fun setUserAgent(webViewId: Int, userAgent: String) {
        factory.getWebView(webViewId)?.settings?.userAgentString = userAgent
    }

    fun clearCaches() {
        // Main.immediate runs the block at once if already on the main thread and otherwise posts
        // it there, since WebView methods need the UI thread.
        launch(Dispatchers.Main.immediate) {
            // All caches of all views/webviews/tabs in the same process are cleared.
            val allWebViews = factory.getAllWebViews()
            allWebViews.forEach {
                it.clearFormData()
                it.clearHistory()
                it.clearMatches()
            }

            // cleared using the same webview, clear cache after clearing view, history, form data, etc.
            // CookieManager.removeAllCookies() should be invoked manually
            val availableWebView = allWebViews.firstOrNull() ?: factory.createWebView()
            availableWebView.clearCache(true)
            // Web storage is deleted for all origins, not per web view.
            WebStorage.getInstance().deleteAllData()

            // Only a web view created here just for clearing is destroyed, and open ones stay
            // alive.
            if (!allWebViews.contains(availableWebView)) {
                availableWebView.destroy()
            }
        }
    }

    fun clearCookies() {
        CookieManagerCompat.removeAllCookies()
    }

    fun close(webViewId: Int) {
        // The view is removed from the container before the factory destroys it and the id's log
        // listener is dropped. Focus then returns if the container is now empty or hidden.
        webViewContainer.removeView(factory.getWebView(webViewId))
        factory.destroy(webViewId)
        logListenerManager.removeLogListener(webViewId)
        restoreFocusIfNeeded()
    }

    fun closeAll() {
        webViewContainer.removeAllViews()
        factory.destroy()
        logListenerManager.clearLogListeners()
        restoreFocusIfNeeded()
    }

    fun captureScreenshot(
        webViewId: Int,
        callback: Callback<String>
    ) {
        val webView = factory.getWebView(webViewId)
        // An unknown id fails at once through the callback, without launching a coroutine.
        if (webView == null) {
            callback.onResult(
                Result.Failure(
                    CommonError.INVALID_PARAMETERS.withCauseMessage("Invalid webview id").withCauseMessage(null)
                )
            )
            return
        }

        launch(Dispatchers.Main.immediate) {
            val width: Int = webViewContainer.width
            val height: Int = webViewContainer.height
            // A container not yet laid out has zero size, and Bitmap.createBitmap would throw for
            // it, so this fails early.
            if (width <= 0 || height <= 0) {
                callback.onResult(
                    Result.Failure(
                        CommonError.INVALID_PARAMETERS.withCauseMessage("Invalid webview container size")
                            .withCauseMessage(null)
                    )
                )
                return@launch
            }

            // container bitmap
            val screenshot: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The whole container is drawn first, and then the web view's area is cut out using
            // its FrameLayout margins.
            webViewContainer.draw(Canvas(screenshot))

            // crop webview
            var validScreenshot: Bitmap? = null
            webView.layoutParams?.let {
                (it as? FrameLayout.LayoutParams)?.let { params ->
                    val left = params.leftMargin
                    val top = params.topMargin
                    // For example, a 1080x1920 container with margins of left 0, top 200, right 0
                    // and bottom 100 gives a 1080x1620 crop starting at (0, 200).
                    val newWidth = (webViewContainer.width - left - params.rightMargin)
                    val newHeight = (webViewContainer.height - top - params.bottomMargin)
                    // If the margins push the crop outside the bitmap or leave no area,
                    // createBitmap throws and validScreenshot stays null. It also stays null when
                    // the layout params are not FrameLayout.LayoutParams.
                    try {
                        validScreenshot = Bitmap.createBitmap(screenshot, left, top, newWidth, newHeight)
                    } catch (e: Exception) {
                        // ignore exception in crop
                    }
                }
            }

            // validScreenshot may be null here. Only a non-empty returned path counts as success,
            // and anything else reports INVALID_PARAMETERS.
            val filePath = FileUtils.saveBitmapToFileAsync(validScreenshot, "webview_screenshot.png")
            val result = if (filePath.isNotEmpty()) Result.Success(filePath) else Result.Failure(
                CommonError.INVALID_PARAMETERS
            )
            callback.onResult(result)
        }
    }

    fun supportCustomTabs(): Boolean {
        return CustomTabsManager.isSupport(activity)
    }

    /**
     * The manager is created on first use, so supportCustomTabs alone does not build one.
     */
    private val customTabsManager by lazy {
        CustomTabsManager(activity)
    }

    @JvmOverloads
    fun openCustomTabs(url: String, intent: CustomTabsIntent? = null): Result<String> {
        return customTabsManager.open(url, intent)
    }

    override fun runJavascript(
        webViewId: Int,
        javascriptCode: String,
        callback: Callback<String>
    ) {
        javascriptExecutor.runJavascript(webViewId, javascriptCode, callback)
    }

    /**
     * The executor is built at construction from the same factory and state manager the other
     * collaborators use.
     */
    private val javascriptExecutor = JavascriptExecutor(
        factory,
        stateManager
    )
}
