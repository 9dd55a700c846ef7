/*
 * Turns a WebView into a preconfigured view. It sets up JavaScript, DOM storage and wide viewport,
 * appends a generated user agent, accepts cookies and installs internal chrome and view clients,
 * each given this view. The hosting Activity is captured on attach and cleared on detach. It
 * drives script evaluation through its lifecycle scope, back-press interception and opening links
 * in the external browser. On detach from an Activity the view is stopped, its cache cleared and
 * the WebView destroyed.
 */
package com.ixtefen.sdk.android.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.http.UserAgentGenerator
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class WebViewCore : WebView {

    /**
     * Non-null only while attached and only when the view's context is itself an Activity; when
     * null, scripts, back interception and external-browser loads all do nothing.
     */
    private var activity: Activity? = null

    private var interactionCallback: WebViewInteractionCallback? = null
    private var loadCallback: WebViewLoadCallback? = null
    private var jsCallback: WebViewJsCallback? = null
    private var consoleCallback: WebViewConsoleCallback? = null

    private lateinit var internalWebChromeClient: InternalWebChromeClient

    /**
     * Null without an Activity, in which case evaluateJavascript drops the script and never
     * invokes resultCallback.
     */
    open val lifecycleScope: CoroutineScope?
        get() = activity?.getLifecycleScope()

    /**
     * Every constructor applies settings before init, so the clients are installed on an already
     * configured view.
     */
    constructor(context: Context) : super(context) {
        initWebViewSettings()
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initWebViewSettings()
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initWebViewSettings()
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initWebViewSettings()
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(context, attrs, defStyleAttr, privateBrowsing) {
        initWebViewSettings()
        init()
    }

    private fun initWebViewSettings() {
        settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true

            @SuppressLint("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            displayZoomControls = false

            // The generated part goes after a semicolon, keeping the platform default agent intact
            // at the front.
            userAgentString =
                "$userAgentString; ${UserAgentGenerator.generate()}"
        }
    }

    private fun init() {
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        CookieManagerCompat.acceptCookie(true)
        // Third-party cookies are enabled per view, so this must run on each instance.
        CookieManagerCompat.acceptThirdPartyCookies(this, true)
        // Transparent, so the parent's background shows wherever the page draws nothing.
        setBackgroundColor(Color.TRANSPARENT)

        internalWebChromeClient = InternalWebChromeClient(this)

        webChromeClient = internalWebChromeClient
        webViewClient = InternalWebViewClient(this)
    }

    /**
     * Always returns the internal client, even if a caller later assigns another one through the
     * webChromeClient setter.
     */
    override fun getWebChromeClient(): WebChromeClient {
        return internalWebChromeClient
    }

    // Runs on the main thread, and only while the view is still attached
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        // Main.immediate runs at once when already on the main thread and posts otherwise; the
        // attach check is made when the block runs, so a script queued before detach is dropped.
        lifecycleScope?.launch(Dispatchers.Main.immediate) {
            if (isAttachedToWindow) {
                super.evaluateJavascript(script, resultCallback)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A ContextWrapper around an Activity fails this cast and leaves activity null.
        activity = context as? Activity
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removed first so a detached view no longer consumes the Activity's back presses.
        onBackPressedCallback?.remove()
        onBackPressedCallback = null
        // destroy() leaves this WebView unusable, so an instance detached from an Activity cannot
        // be attached again; with no Activity it is left intact.
        activity?.let {
            stopLoading()
            clearCache(false)
            destroy()
        }
        activity = null
    }

    fun setInteractionCallback(callback: WebViewInteractionCallback?) {
        this.interactionCallback = callback
    }

    open fun getInteractionCallback(): WebViewInteractionCallback? = interactionCallback

    fun setLoadCallback(callback: WebViewLoadCallback?) {
        loadCallback = callback
    }

    open fun getLoadCallback(): WebViewLoadCallback? = loadCallback

    fun setJsCallback(callback: WebViewJsCallback?) {
        this.jsCallback = callback
    }

    open fun getJsCallback(): WebViewJsCallback? = jsCallback

    fun setConsoleCallback(callback: WebViewConsoleCallback?) {
        this.consoleCallback = callback
    }

    fun getConsoleCallback(): WebViewConsoleCallback? = consoleCallback

    /**
     * Registration made by interceptBackPressed; replaced on each true call and dropped on detach.
     */
    private var onBackPressedCallback: OnBackPressedCallback? = null

    /**
     * Only works after attach, since activity is set then; called earlier, the callback becomes
     * null and nothing is registered. Back goes through page history first and finishes the
     * Activity when there is none left.
     */
    fun interceptBackPressed(intercept: Boolean) {
        if (intercept) {
            // Removing the old registration avoids two callbacks both handling one back press.
            onBackPressedCallback?.remove()
            val componentActivity = activity as? ComponentActivity
            onBackPressedCallback = componentActivity?.onBackPressed {
                if (canGoBack()) {
                    goBack()
                } else {
                    activity?.finish()
                }
            }
        } else {
            // The reference is kept, so a later true call or detach removes it again without
            // effect.
            onBackPressedCallback?.remove()
        }
    }

    /**
     * True only when the browser actually opened; always false without an Activity.
     */
    fun loadUrlByExternalBrowser(url: String) = activity?.openExternalBrowser(url) is Result.Success

    companion object {
        /**
         * On Android 8 and above a WebView provider package must exist; cookie manager
         * availability decides the rest, and any throwable, such as a missing provider, yields
         * false.
         */
        fun isAvailable(): Boolean {
            return try {
                if (BuildEnv.Version.isAndroid8orAbove()) {
                    val currentWebViewPackage = WebView.getCurrentWebViewPackage()
                    if (currentWebViewPackage == null) {
                        return false
                    }
                }

                CookieManagerCompat.isAvailable
            } catch (ex: Throwable) {
                false
            }
        }
    }
}
