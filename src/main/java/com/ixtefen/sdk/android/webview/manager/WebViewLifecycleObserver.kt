/*
 * Turns the load events of the factory's WebViews into loading and progress state in the state
 * manager, plus log lines. The same instance serves as both load callback and URL loader. The
 * WebView handed to each event is mapped back to its id through factory.getId.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.webkit.WebView
import com.ixtefen.sdk.android.exts.noOpDelegate
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.LogMessage
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewUrlLoader

/**
 * Keeps the loading state of the manager's WebViews from their load events, runs the on-page
 * actions once a page has finished, and follows the activity: its WebViews pause and resume with
 * it and are destroyed with it.
 */
internal class WebViewLifecycleObserver(
    activity: Activity,
    private val factory: WebViewFactory,
    private val stateManager: WebViewStateManager,
    private val logListenerManager: WebViewLogListenerManager,
) : WebViewUrlLoader(), WebViewLoadCallback {

    /**
     * Registered in the constructor, so the activity is followed from creation on. Each event acts
     * on every WebView the factory holds at that moment.
     */
    init {
        ActivityLifecycleCompat.observeActivityLifecycle(
            activity,
            object : Application.ActivityLifecycleCallbacks by noOpDelegate() {
                override fun onActivityResumed(activity: Activity) {
                    factory.getAllWebViews().forEach { stateManager.resume(it) }
                }

                override fun onActivityPaused(activity: Activity) {
                    factory.getAllWebViews().forEach { stateManager.pause(it) }
                }

                override fun onActivityDestroyed(activity: Activity) {
                    factory.destroy()
                    // Dropping the listeners along with the views leaves nothing holding them
                    // after the activity is gone.
                    logListenerManager.clearLogListeners()
                }
            },
        )
    }

    override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
        val webViewId = factory.getId(webView)
        stateManager.setLoading(webViewId, true)
        // Resetting to 0 keeps a new load from showing the previous page's 100.
        stateManager.setProgress(webViewId, 0)
        logListenerManager.log(webViewId, "WebView $webViewId page started: $url")
    }

    override fun onProgressChanged(webView: WebView, newProgress: Int) {
        stateManager.setProgress(factory.getId(webView), newProgress)
    }

    override fun onPageFinished(webView: WebView, url: String) {
        val webViewId = factory.getId(webView)
        stateManager.setLoading(webViewId, false)
        // Forces 100 even if onProgressChanged never reported it. The state manager's
        // page-finished actions run last, after the state already shows the page as loaded.
        stateManager.setProgress(webViewId, 100)
        logListenerManager.log(webViewId, "WebView $webViewId page finished: $url")
        stateManager.onPageFinished(webView)
    }

    override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
        val webViewId = factory.getId(webView)
        // An error ends loading but leaves progress as it was; it is logged at ERROR, with the
        // failing URL as the source.
        stateManager.setLoading(webViewId, false)
        logListenerManager.log(
            webViewId,
            LogMessage(
                rawMessage = "WebView $webViewId error $errorCode: $description",
                severity = LogMessage.Severity.ERROR,
                sourceId = failingUrl,
            ),
        )
    }

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        // Both supertypes declare this method, so Kotlin needs the qualifier. It picks the
        // loader's behaviour over the callback's default of false.
        return super<WebViewUrlLoader>.shouldOverrideUrlLoading(webView, url)
    }
}
