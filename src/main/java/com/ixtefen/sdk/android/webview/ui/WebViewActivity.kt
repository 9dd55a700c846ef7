/*
 * Shows a single web page full screen in an InternalWebView, with a horizontal or vertical
 * navigation bar for close, back, forward, refresh and open-in-browser. onCreate reads the target
 * URL and WebViewFullscreenParams from the saved state, or else from the launch intent, and
 * finishes at once with a cancel error if either is missing. The params then decide the bar's
 * layout, colors, inset padding, system bar hiding and media autoplay. Load callbacks from the web
 * view keep the back and forward buttons enabled only when history allows it, and an optional
 * listener hears every button click. The companion builds the launch intent, starts it with or
 * without a result callback, and reads back any error the activity returned.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.startActivitySafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewUrlCallback
import com.ixtefen.sdk.android.webview.WebViewUrlLoader
import com.ixtefen.sdk.android.webview.manager.WebViewFullscreenListener
import com.ixtefen.sdk.android.webview.manager.WebViewLauncher
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.ui.databinding.GarenaSdkActivityWebviewBinding
import com.ixtefen.sdk.android.webview.widget.WebViewHorizontalNavigationBar
import com.ixtefen.sdk.android.webview.widget.WebViewNavigationBar
import com.ixtefen.sdk.android.webview.widget.WebViewVerticalNavigationBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * The Web view activity with navigation bars.
 */
open class WebViewActivity : AppCompatActivity(), WebViewLoadCallback, WebViewUrlCallback,
    WebViewLauncher.FullscreenWebViewOwner {

    /**
     * Every result goes through this in finishWithResult, so onCreate creates it before any check
     * that can finish the activity.
     */
    private lateinit var activityCompat: ActivityCompat

    private lateinit var binding: GarenaSdkActivityWebviewBinding
    private lateinit var navigationBar: WebViewNavigationBar
    /**
     * onCreate can return before this is assigned, which is why onSaveInstanceState checks
     * isInitialized first.
     */
    private lateinit var params: WebViewFullscreenParams
    private val urlLoader = WebViewUrlLoader()
    private var targetUrl: String? = null
    /**
     * Set through setListener by whoever owns this screen; while it is null, button clicks still
     * act but notify no one.
     */
    private var listener: WebViewFullscreenListener? = null

    /**
     * Saves only what onCreate managed to store, so an activity that failed its checks writes
     * neither key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        targetUrl?.let {
            outState.putString(KEY_TARGET, it)
        }
        if (::params.isInitialized) {
            outState.putParcelable(KEY_PARAMS, params)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the URL and config checks below, because those failure paths call
        // finishWithResult.
        activityCompat = ActivityCompat(this)

        val url: String?
        val config: WebViewFullscreenParams?
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(KEY_TARGET)
            // On Android 13 and above the typed getter is used; older versions use the untyped
            // getter, and the safe cast gives null for a missing or wrong-typed value, which the
            // null check below then rejects.
            config = if (BuildEnv.Version.isAndroid13orAbove()) {
                savedInstanceState.getParcelable(KEY_PARAMS, WebViewFullscreenParams::class.java)
            } else {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable<Parcelable>(KEY_PARAMS) as? WebViewFullscreenParams
            }
        } else {
            url = intent.getStringExtra(KEY_TARGET)
            config = if (BuildEnv.Version.isAndroid13orAbove()) {
                intent.getParcelableExtra(KEY_PARAMS, WebViewFullscreenParams::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(KEY_PARAMS) as? WebViewFullscreenParams
            }
        }

        // Both checks return before the binding and navigation bar are assigned, so nothing after
        // this point may run on a failed start.
        if (url.isNullOrEmpty()) {
            finishWithResult(
                RESULT_CANCELED, CommonError.INVALID_PARAMETERS withCauseMessage "The target URL cannot be null or empty"
            )
            return
        }
        if (config == null) {
            finishWithResult(RESULT_CANCELED, CommonError.INVALID_PARAMETERS withCauseMessage "The config cannot be null")
            return
        }
        // Assigned only after both checks pass, which lets the later methods use params and
        // targetUrl without null checks.
        targetUrl = url
        params = config

        // inflate view
        binding = GarenaSdkActivityWebviewBinding.inflate(layoutInflater)
        // The bar is built against the inflated root before setContentView, and initViews relies
        // on it being assigned.
        navigationBar = if (config.horizontalNavigationBar) {
            WebViewHorizontalNavigationBar(this, binding.root)
        } else {
            WebViewVerticalNavigationBar(this, binding.root)
        }
        setContentView(binding.root)

        initViews(binding)

        with(binding.webView) {
            // Config is applied before loadUrl so that its settings already hold for the first
            // page load.
            config.applyTo(this)
            setInteractionCallback(WebViewInteraction(this@WebViewActivity))
            setLoadCallback(this@WebViewActivity)
            loadUrl(url)
        }

        // System back first walks the web history and finishes with RESULT_OK only when there is
        // no page to go back to.
        onBackPressed { webViewNavBack() }

        setupNavigationBar()
        setupSystemBar()
    }

    override val webview: InternalWebView
        get() = binding.webView

    override fun setListener(listener: WebViewFullscreenListener?) {
        this.listener = listener
    }

    private fun setupSystemBar() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Sets how hidden bars behave when the user swipes, taking the value from the params.
        windowInsetsController.systemBarsBehavior = params.systemBarConfig.behavior.value
        if (params.systemBarConfig.hideStatusBar) {
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        }
        if (params.systemBarConfig.hideNavigationBar) {
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        }
    }

    private fun setupNavigationBar() {
        val webView = binding.webView
        // Three layouts: a horizontal overlay bar draws over a full-size web view with the overlay
        // color; a horizontal non-overlay bar sits below the web view; a vertical bar sits after
        // the web view's end edge.
        if (params.horizontalNavigationBar) {
            if (params.overlayNavigationBar) {
                // The navigation bar overlays the web view
                navigationBar.root.setBackgroundColor(ContextCompat.getColor(this, R.color.navigation_bar_overlay))
            } else {
                // Place the web view above the navigation bar
                webView.layoutParams = (webView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    addRule(RelativeLayout.ABOVE, R.id.navigation_bar)
                }
                navigationBar.root.setBackgroundColor(ContextCompat.getColor(this, R.color.navigation_bar_non_overlay))
            }
        } else {
            // Place the web view at the start of the navigation bar
            webView.layoutParams = (webView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.START_OF, R.id.navigation_bar)
            }
            navigationBar.root.setBackgroundColor(ContextCompat.getColor(this, R.color.navigation_bar_non_overlay))

            // Orientation is read once, at creation, so the inset listener is only installed when
            // the activity starts in landscape.
            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, windowInsets ->
                    val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
                    val systemGestures = windowInsets.getInsets(WindowInsetsCompat.Type.systemGestures())

                    // Apply the maximum of system bars, display cutout, and system gestures insets
                    val left = max(insets.left, max(displayCutout.left, systemGestures.left))
                    val right = max(insets.right, max(displayCutout.right, systemGestures.right))

                    v.setPadding(
                        left,
                        v.paddingTop,
                        right,
                        v.paddingBottom
                    )
                    // The insets are returned rather than consumed, so child views still receive
                    // them.
                    windowInsets
                }
                // Asks for a new insets pass right away, so the padding applies without waiting
                // for the next system change.
                ViewCompat.requestApplyInsets(binding.root)
            }
        }

        // Shows or hides only the open-in-browser button; the other buttons stay as laid out.
        navigationBar.openInBrowserButton.visibility =
            if (params.shouldDisplayNavigationIcon) View.VISIBLE else View.GONE

    }

    private fun webViewNavBack() {
        val webView = binding.webView
        // Shared by the back press handler: go back one page when history allows it, otherwise
        // close with RESULT_OK.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWithResult(RESULT_OK)
        }
    }

    /**
     * Called after load events and once from initViews, so the buttons match the web view's
     * history at each of those points.
     */
    private fun refreshNavButtonState() {
        navigationBar.goBackButton.isEnabled = binding.webView.canGoBack()
        navigationBar.goForwardButton.isEnabled = binding.webView.canGoForward()
    }

    private fun initViews(binding: GarenaSdkActivityWebviewBinding) {
        // Each click handler tells the listener first and then acts. Back and forward check the
        // history again, so a stale enabled state cannot move past either end.
        navigationBar.closeButton.setOnClickListener {
            listener?.onCloseButtonClick()
            finishWithResult(RESULT_OK)
        }
        navigationBar.goBackButton.setOnClickListener {
            listener?.onGoBackButtonClick()
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            }
        }
        navigationBar.goForwardButton.setOnClickListener {
            listener?.onGoForwardButtonClick()
            if (binding.webView.canGoForward()) {
                binding.webView.goForward()
            }
        }
        navigationBar.refreshButton.setOnClickListener {
            listener?.onRefreshButtonClick()
            binding.webView.reload()
        }
        navigationBar.openInBrowserButton.setOnClickListener {
            listener?.onOpenInBrowserButtonClick()
            // An empty string is passed when the web view has no current URL.
            binding.webView.loadUrlByExternalBrowser(binding.webView.url ?: "")
        }
        refreshNavButtonState()
    }

    /**
     * Callback from [WebViewLoadCallback]
     */
    override fun onProgressChanged(webView: WebView, newProgress: Int) {
        // Updates only when a load completes, not on every progress step.
        if (newProgress == 100) {
            refreshNavButtonState()
        }
    }

    /**
     * Callback from [WebViewLoadCallback]
     */
    override fun onPageFinished(webView: WebView, url: String) {
        refreshNavButtonState()
        // With autoplay off, media is paused after every finished page, including pages reached by
        // navigation inside the web view.
        if (!params.autoPlayMedia) {
            binding.webView.pauseVideo()
        }
    }

    /**
     * Callback from [WebViewLoadCallback]
     */
    override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
        // The button refresh is posted to the main dispatcher, which runs it in place if already
        // on the main thread.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            refreshNavButtonState()
        }
    }

    /**
     * URL interception is left to the shared loader; its return value decides whether the web view
     * loads the URL itself.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        return urlLoader.shouldOverrideUrlLoading(webView, url)
    }

    /**
     * The result carries data only when an error is given; getError reads it back from that same
     * extra.
     */
    private fun finishWithResult(code: Int, error: MSDKError? = null) {
        activityCompat.finish(ActivityResult(code, error?.let { Intent().putExtra(KEY_ERROR, it) }))
    }

    companion object {

        /**
         * The same keys serve both the launch intent extras and the saved instance state bundle.
         */
        private const val KEY_TARGET = "extra_target_key"
        private const val KEY_PARAMS = "extra_params"
        private const val KEY_ERROR = "extra_error"

        /**
         * Launches [WebViewActivity] by [context], with specific [targetUrl] and [params].
         */
        fun start(
            context: Context, targetUrl: String, params: WebViewFullscreenParams = WebViewFullscreenParams(),
            callback: ActivityResultCallback<ActivityResult>? = null
        ): Boolean {
            // Returns whether the launch was started; with a callback and an Activity context, the
            // result is delivered to that callback.
            return obtainIntent(targetUrl, context, params).let {
                // register for callback if can
                if (callback != null && context is Activity) {
                    // True only when registration returns Result.Success; any other outcome
                    // reports false.
                    ActivityCompat.registerForActivityResult(context, it, callback) is Result.Success
                } else {
                    context.startActivitySafely(it)
                }
            }
        }

        /**
         * Gives null when the result has no data intent or no error extra, as with a normal
         * RESULT_OK finish.
         */
        fun getError(result: ActivityResult): MSDKError? {
            return result.data?.let {
                if (BuildEnv.Version.isAndroid13orAbove()) {
                    it.getSerializableExtra(KEY_ERROR, MSDKError::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getSerializableExtra(KEY_ERROR) as? MSDKError
                }
            }
        }

        private fun obtainIntent(targetUrl: String, context: Context, params: WebViewFullscreenParams): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra(KEY_TARGET, targetUrl)
                putExtra(KEY_PARAMS, params)
                // A context that is not an Activity has no task to join, so the activity is
                // started in a new task.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        }

    }
}
