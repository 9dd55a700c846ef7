/*
 * Opens WebViews either as overlays inside the host activity or as a separate fullscreen
 * WebViewActivity, and wires them to the shared logging and URL callbacks. For an overlay, open
 * creates a WebView through WebViewFactory, then sizes and places it in the shared
 * WebViewContainer. It can keep the view hidden until the first page finishes, and loads the URL
 * last. For fullscreen, only an id is reserved; a lifecycle observer later registers the
 * activity's own WebView under that id and destroys it when the activity goes away.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.CenterDisplayRect
import com.ixtefen.sdk.android.model.DisplayRect
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.OnPlayVideoListener
import com.ixtefen.sdk.android.webview.WebViewConsoleCallback
import com.ixtefen.sdk.android.webview.WebViewUrlCallback
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.model.WebViewParams
import com.ixtefen.sdk.android.webview.ui.R
import com.ixtefen.sdk.android.webview.ui.WebViewActivity
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import kotlin.math.roundToInt

internal class WebViewLauncher(
    private val activity: Activity,
    private val factory: WebViewFactory,
    private val stateManager: WebViewStateManager,
    private val logListenerManager: WebViewLogListenerManager,
    private val urlCallback: WebViewUrlCallback,
    private val webViewContainer: WebViewContainer,
) {
    /**
     * Root content view, read for its laid-out size when centering; its width and height are 0
     * until layout has run.
     */
    private val rootLayout: View =
        activity.findViewById<View>(android.R.id.content)!!

    fun getWebViewParams(webViewId: Int): WebViewParams {
        val webView = factory.getWebView(webViewId)
        // Falls back to default WebViewParams when the id is unknown or no params tag was set, for
        // example for a fullscreen WebView registered by the observer.
        return webView?.getTag(R.id.tag_params) as? WebViewParams ?: WebViewParams()
    }

    private fun addWebView(display: DisplayRect, webView: WebView) {
        // Display values are in dp and are converted to pixels with the application's display
        // metrics, so width 200 at density 2.0 becomes 400 px.
        val lp = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            width = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, display.width, MSDK.application.resources.displayMetrics)
                .roundToInt()
            height = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, display.height, MSDK.application.resources.displayMetrics)
                .roundToInt()

            if (display is CenterDisplayRect) {
                // A centered rect ignores x and y and splits the leftover root space evenly: a
                // root 1080 px wide with a 400 px view gives leftMargin 340.
                leftMargin = (rootLayout.width - width) / 2
                topMargin = (rootLayout.height - height) / 2
            } else {
                leftMargin =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, display.x, MSDK.application.resources.displayMetrics)
                        .roundToInt()
                topMargin =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, display.y, MSDK.application.resources.displayMetrics)
                        .roundToInt()
            }
        }

        webViewContainer.addView(webView, lp)
        // The container is attached to the activity only while it has no parent, so later WebViews
        // join the existing container.
        if (webViewContainer.parent == null) {
            activity.addContentView(webViewContainer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    private fun showWebView(webView: WebView) {
        // The container is shown as well, since hideIfNeeded may have set it to GONE.
        webViewContainer.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        webView.requestFocus()
    }

    private fun buildConsoleCallback(webViewId: Int): WebViewConsoleCallback {
        return WebViewConsoleLogCallback(
            webViewId = webViewId,
            webViewLogger = logListenerManager,
        )
    }

    private fun loadWebView(webViewId: Int, url: String) {
        val webView = factory.getWebView(webViewId) ?: return
        webView.setUrlCallback(urlCallback)
        webView.setConsoleCallback(buildConsoleCallback(webViewId))
        webView.setWebViewContainer(webViewContainer)
        webView.setOnPlayVideoListener(object : OnPlayVideoListener {
            // Leaving video fullscreen hides the shared container unless some child is still
            // visible.
            override fun onExitFullscreen() {
                webViewContainer.hideIfNeeded()
            }
        })
        webView.loadUrl(url)
    }

    fun open(url: String, rect: DisplayRect, params: WebViewParams): Int {
        val webView = factory.createWebView().apply {
            setTag(R.id.tag_params, params)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        val webViewId = factory.getId(webView)
        params.applyTo(webView)

        // Queued before loadUrl so the pause runs once the page finishes; it is skipped if the
        // loaded view is not an InternalWebView.
        if (!params.autoPlayMedia) {
            stateManager.addOnPageAction(webViewId) { loadedWebView ->
                val internalWebView = loadedWebView as? InternalWebView ?: return@addOnPageAction
                internalWebView.pauseVideo()
            }
        }

        addWebView(rect, webView)
        // Deferred display keeps the WebView GONE until page finish, when DeferredDisplayAction
        // shows it; otherwise it is shown before loading starts.
        if (params.deferredDisplay) {
            webView.visibility = View.GONE
            stateManager.addOnPageAction(webViewId, DeferredDisplayAction())
        } else {
            showWebView(webView = webView)
        }

        // Loading comes last, after the on-page actions are queued and the view is in the layout.
        loadWebView(webViewId, url)
        return webViewId
    }

    fun openFullscreen(url: String, params: WebViewFullscreenParams, listener: WebViewFullscreenListener?): Int {
        // Only the id is reserved here; the WebView itself comes from the started activity and is
        // registered by the observer.
        val webViewId = factory.generateWebViewId()

        val lifecycleObserver = FullscreenWebViewLifecycleObserver(webViewId, factory, listener)
        // Registered on the whole application, so it sees every activity's callbacks until it
        // unregisters itself.
        MSDK.application.registerActivityLifecycleCallbacks(lifecycleObserver)

        WebViewActivity.start(activity, url, params)
        return webViewId
    }

    internal inner class DeferredDisplayAction : WebViewStateManager.OnPageAction {
        override fun onPageFinished(webView: WebView) {
            showWebView(webView)
        }
    }

    /**
     * The proxy delegate answers each unhandled callback with null, which is enough for these Unit
     * methods, so only post-create and destroy do work.
     */
    private inner class FullscreenWebViewLifecycleObserver(
        private val webViewId: Int,
        private val factory: WebViewFactory,
        private val listener: WebViewFullscreenListener?,
    ) : Application.ActivityLifecycleCallbacks {
        // No-op implementation for the callbacks that are not handled here.
        private val delegate = Proxy.newProxyInstance(
            Application.ActivityLifecycleCallbacks::class.java.classLoader,
            arrayOf(Application.ActivityLifecycleCallbacks::class.java),
            InvocationHandler { _, _, _ -> null },
        ) as Application.ActivityLifecycleCallbacks

        override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Any FullscreenWebViewOwner activity is bound to this id and gets the console logger
            // and the listener.
            if (activity is FullscreenWebViewOwner) {
                val webview = activity.webview
                webview.apply {
                    setConsoleCallback(buildConsoleCallback(this@FullscreenWebViewLifecycleObserver.webViewId))
                }
                factory.addWebView(this@FullscreenWebViewLifecycleObserver.webViewId, webview)
                activity.setListener(listener)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleanup runs when any WebViewActivity is destroyed, and the observer then removes
            // itself so it runs once.
            if (activity is WebViewActivity) {
                factory.destroy(webViewId)
                MSDK.application.unregisterActivityLifecycleCallbacks(this)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            delegate.onActivityCreated(activity, savedInstanceState)
        }

        override fun onActivityPaused(activity: Activity) {
            delegate.onActivityPaused(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            delegate.onActivityResumed(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            delegate.onActivitySaveInstanceState(activity, outState)
        }

        override fun onActivityStarted(activity: Activity) {
            delegate.onActivityStarted(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            delegate.onActivityStopped(activity)
        }
    }

    /**
     * What the observer needs from a fullscreen activity: its WebView and a way to receive the
     * button listener.
     */
    internal interface FullscreenWebViewOwner {
        val webview: InternalWebView
        fun setListener(listener: WebViewFullscreenListener?)
    }
}
