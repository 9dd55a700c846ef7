/*
 * A WebViewCore whose loadUrl(String) turns on JavaScript in its settings before each load, so
 * every page it loads runs scripts.
 */
package com.twitter.sdk.android.core.identity

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import com.ixtefen.sdk.android.webview.WebViewCore

class CustomTwitterWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : WebViewCore(context, attrs, defStyleAttr) {


    @SuppressLint("SetJavaScriptEnabled")
    override fun loadUrl(url: String) {
        settings.javaScriptEnabled = true
        super.loadUrl(url)
    }

}
