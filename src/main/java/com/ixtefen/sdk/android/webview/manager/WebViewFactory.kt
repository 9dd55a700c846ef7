/*
 * Creates InternalWebView instances for the activity, numbers each with an id kept both as a view
 * tag and as the key of a concurrent map, and destroys them on request. createWebView generates an
 * id and then registers the view. The two steps can also be used apart, as when a WebView made
 * elsewhere is registered under an id reserved earlier. Ids start at 1, so -1 from getId means an
 * untagged view.
 */
package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.ui.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class WebViewFactory(
    private val activity: Activity,
) : CoroutineScope by activity.getLifecycleScope() {
    private val webViewId = AtomicInteger(0)
    private val webViewInstances = ConcurrentHashMap<Int, InternalWebView>()

    fun getId(view: WebView): Int {
        return view.getTag(R.id.tag_id) as? Int ?: -1
    }

    fun getWebView(webViewId: Int): InternalWebView? {
        return webViewInstances[webViewId]
    }

    fun createWebView(): InternalWebView {
        val webView = InternalWebView(activity)
        val id = generateWebViewId()

        addWebView(id, webView)

        return webView
    }

    fun generateWebViewId(): Int = webViewId.incrementAndGet()

    fun addWebView(webViewId: Int, webView: InternalWebView) {
        webView.setTag(R.id.tag_id, webViewId)
        webViewInstances[webViewId] = webView
    }

    fun getAllWebViews(): List<InternalWebView> = webViewInstances.values.toList()

    fun destroy(webViewId: Int) {
        webViewInstances
            .remove(webViewId)
            ?.let { webView -> removeFromParentThenDestroy(webView) }
    }

    fun destroy() {
        getAllWebViews().forEach { webView ->
            removeFromParentThenDestroy(webView)
        }

        webViewInstances.clear()
    }

    private fun removeFromParentThenDestroy(webView: WebView) {
        // Map removal happens at once on the caller's thread, while detaching and destroy() run on
        // the main thread, without posting if already on it.
        launch(Dispatchers.Main.immediate) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }
}
