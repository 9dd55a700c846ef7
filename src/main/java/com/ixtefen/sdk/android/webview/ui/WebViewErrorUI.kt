/*
 * Shows an error overlay in place of a web view inside the view's parent. The overlay has a retry
 * button that reloads the page and a close button whose label counts down and closes the window
 * when it reaches zero. The overlay binding is inflated and sized once and then reused. show()
 * hides the web view, attaches the overlay if it is detached and restarts the countdown, while
 * dismiss() stops the countdown and detaches the overlay. The countdown runs on the main looper
 * and stops itself when the web view leaves the window.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.size
import com.ixtefen.sdk.android.exts.removeFromParent
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.ui.databinding.GarenaSdkWebviewErrorOverlayBinding
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class WebViewErrorUI(
    private val activity: Activity,
    private val view: InternalWebView,
) : BaseWebDialog.ErrorUI {

    private var binding: GarenaSdkWebviewErrorOverlayBinding? = null

    override fun show() {
        // Without a ViewGroup parent there is nowhere to place the overlay, so nothing is shown
        // and no countdown starts.
        val webRoot = view.parent as? ViewGroup ?: return
        initView()
        val binding = binding!!
        if (binding.root.parent == null) {
            view.visibility = View.GONE
            webRoot.addView(this.binding!!.root)
        }
        // Cancelling the previous counter keeps repeated show() calls from running two countdowns
        // against the same button.
        counter?.cancel()
        counter = TimeCounter(binding.btnClose, view, onFinish = { dismiss(); view.closeWindow() }).apply { start() }
    }

    private fun initView() {
        if (binding != null) return
        val inflater = LayoutInflater.from(view.context)
        binding = GarenaSdkWebviewErrorOverlayBinding.inflate(inflater, null, false)
        binding!!.btnClose.setOnClickListener { view.closeWindow(); dismiss() }
        binding!!.btnRetry.setOnClickListener { view.visibility = View.VISIBLE; view.reload(); dismiss() }
        val isLandscape = binding!!.rootBg.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val screenWidth = activity.windowManager.size.x
        // Landscape uses a fixed width of 614dp. Portrait takes the screen width minus 40dp, held
        // at no less than 348dp and no more than 500dp. For example, at density 3 with a 1080px
        // screen, 960px is raised to 1044px, which stays under the 1500px cap.
        val finalWidth = if (isLandscape) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 614F, MSDK.application.resources.displayMetrics).roundToInt()
        else min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500F, MSDK.application.resources.displayMetrics).roundToInt(), max(screenWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, MSDK.application.resources.displayMetrics).roundToInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 348F, MSDK.application.resources.displayMetrics).roundToInt()))
        val finalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 334F, MSDK.application.resources.displayMetrics).roundToInt()
        val lp = binding!!.rootBg.layoutParams as FrameLayout.LayoutParams
        lp.height = finalHeight; lp.width = finalWidth
        binding!!.rootBg.layoutParams = lp
    }

    override val isShowing: Boolean get() = binding != null && binding?.root?.parent != null

    fun dismiss() {
        if (binding == null) return
        counter?.cancel()
        binding!!.root.removeFromParent()
    }

    private var counter: TimeCounter? = null

    private class TimeCounter(
        private val textView: TextView,
        private val webView: InternalWebView,
        private val onFinish: () -> Unit
    ) : Runnable {

        private val handler = Handler(Looper.getMainLooper())
        private val closeBtnContentPrefix = MSDK.application.getText(com.ixtefen.sdk.android.R.string.close_button_text).toString()
        private var remainingTicks = COUNTDOWN_SECONDS
        private var block = false
        private var attachListener: View.OnAttachStateChangeListener? = null
        init { render()
            // A counter built while the web view is off-window is cancelled at once. start() then
            // posts a run that returns without ticking, and the label keeps its first rendered
            // value.
            if (!webView.isAttachedToWindow) { cancel() }
            else {
                val listener = object : View.OnAttachStateChangeListener {
                    override fun onViewDetachedFromWindow(v: View) { webView.removeOnAttachStateChangeListener(this); cancel() }
                    override fun onViewAttachedToWindow(v: View) {}
                }
                attachListener = listener
                webView.addOnAttachStateChangeListener(listener)
            } }
        fun start() { handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1)) }
        private fun render() { textView.text = "$closeBtnContentPrefix ($remainingTicks${'s'})" }
        /**
         * The first run comes one second after start(). With 5 ticks, the label goes from 5s to 0s
         * over five seconds, and onFinish fires on the sixth run. The block flag stops any run
         * that is still queued after finishing or after cancel.
         */
        override fun run() { if (block) return; if (remainingTicks <= 0) { onFinish(); block = true; handler.removeCallbacksAndMessages(null); return }
            remainingTicks--
            render(); handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1)) }
        fun cancel() { block = true; handler.removeCallbacksAndMessages(null)
            attachListener?.let { webView.removeOnAttachStateChangeListener(it) }; attachListener = null }
        companion object { private const val COUNTDOWN_SECONDS = 5 }
    }
}
