/*
 * Decides whether a WebView hands a URL off instead of loading it. Network URLs go first to the
 * Play Store app when they are app-details links with an id, and then to the external callback if
 * one is set. Other schemes launch as intents. Unclaimed URLs fall back to the WebViewUrlCallback
 * default.
 */
package com.ixtefen.sdk.android.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.openPlayStore as openPlayStoreInternal
import com.ixtefen.sdk.android.exts.startActivitySafely
import java.net.URL

open class WebViewUrlLoader : WebViewUrlCallback {

    private var externalUrlCallback: WebViewUrlCallback? = null

    fun setExternalUrlCallback(callback: WebViewUrlCallback) = apply {
        this.externalUrlCallback = callback
    }

    /**
     * Host and path must match exactly, ignoring case, so a subdomain or other path fails;
     * malformed URLs give false.
     */
    private fun isPlayStoreAddress(urlString: String): Boolean {
        return runCatching {
            val url = URL(urlString)

            val isPlayStoreDomain = url.host.equals("play.google.com", ignoreCase = true)
            val isStoreAppsDetailsPath =
                url.path.equals("/store/apps/details", ignoreCase = true)

            isPlayStoreDomain && isStoreAppsDetailsPath
        }.getOrDefault(false)
    }

    /**
     * A missing or empty id gives false, letting the URL continue to the external callback.
     */
    private fun openPlayStore(context: Context, url: String) = runCatching {
        val uri = Uri.parse(url)
        uri.getQueryParameter("id")
    }.getOrDefault("").let { packageName ->
        if (!packageName.isNullOrEmpty()) {
            context.openPlayStoreInternal(packageName) is Result.Success
        } else {
            false
        }
    }

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        val context = webView.context

        if (URLUtil.isNetworkUrl(url)) {

            // open Google Play Store links in the Play Store app
            if (isPlayStoreAddress(url) && openPlayStore(context, url)) {
                return true
            }
            // call external url callback
            externalUrlCallback?.run {
                return shouldOverrideUrlLoading(webView, url)
            }
        } else {
            if (url.startsWith("intent://", true)) {
                // As browsers do, the page's intent may reach only browsable activities.
                val intent = runCatching {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                }.getOrNull()

                intent?.run {
                    return context.startActivitySafely(this)
                }
            } else {
                // Any other scheme, such as mailto:, is handled here; the result reports whether
                // an activity started.
                val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))

                return context.startActivitySafely(intent)
            }
        }

        return super.shouldOverrideUrlLoading(webView, url)
    }
}
