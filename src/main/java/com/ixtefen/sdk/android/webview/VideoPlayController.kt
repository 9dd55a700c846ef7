/*
 * Shows a page's fullscreen video view inside a container, switches the activity to immersive
 * mode, and later undoes both. The chrome client calls onShowCustomView, which adds the view,
 * enables the back-press callback, and hooks video completion either on a native VideoView or
 * through a script that calls back into VideoPlayHandler. onHideCustomView can be reached from a
 * back press, VideoView completion or that script callback, and reverses each step. fullScreenView
 * and customViewCallback are filled by show and cleared by hide, so a hide without a prior show
 * only runs the removal script and exits fullscreen mode.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.VideoView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

import com.ixtefen.sdk.android.activity.ActivityImmersiveMode
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.lifecycle.lifecycleScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Coroutines launched here, such as the main-thread hop in VideoPlayHandler, run in the scope
 * taken from activity.lifecycleScope.
 */
class VideoPlayController(
    private val activity: Activity,
    private val webView: WebViewCore,
) : InternalWebChromeClient.OnCustomViewListener, CoroutineScope by activity.lifecycleScope {

    companion object {
        /**
         * Both names are interpolated into the injected script, so the handler must stay
         * registered under this name and keep a method named onPlayVideoCompleted.
         */
        private const val JS_HANDLER_NAME = "WebViewVideoPlayHandler"
        private const val FUNCTION_ON_PLAY_VIDEO_COMPLETED = "onPlayVideoCompleted"
    }

    private var fullScreenView: View? = null
    private var onPlayVideoListener: OnPlayVideoListener? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private val fullscreenMode = FullscreenMode()
    private var webViewContainer: ViewGroup? = null
    /**
     * Stays null for activities that are not a ComponentActivity, and then a back press does not
     * close the fullscreen view; otherwise show enables it and hide disables it.
     */
    private var onBackPressedCallback: OnBackPressedCallback? = (activity as? ComponentActivity)?.onBackPressed(false) {
        onHideCustomView()
    }

    init {
        // Registered at construction so the handler is already in place when the completion script
        // runs.
        webView.addJavascriptInterface(VideoPlayHandler(), JS_HANDLER_NAME)
    }

    fun setWebViewContainer(container: ViewGroup?) {
        this.webViewContainer = container
    }

    // Falls back to the WebView's parent when no container has been set.
    private fun getWebViewContainer(): ViewGroup? {
        if (webViewContainer == null) {
            return webView.parent as? ViewGroup
        }
        return webViewContainer
    }

    fun setOnPlayVideoListener(listener: OnPlayVideoListener) {
        this.onPlayVideoListener = listener
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Returning here stores neither the view nor the callback, so a later hide has nothing to
        // remove or notify.
        if (!webView.isShown) return

        fullScreenView = view
        customViewCallback = callback
        onBackPressedCallback?.isEnabled = true
        getWebViewContainer()?.apply {
            addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            )
            visibility = View.VISIBLE
        }

        // A native VideoView reports completion itself; otherwise listen for the page video's end
        (view as? FrameLayout)?.apply {
            // Only the focused child is checked; a FrameLayout whose focused child is not a
            // VideoView gets the script instead, and a view that is not a FrameLayout gets
            // neither.
            val child = focusedChild
            if (child is VideoView) {
                child.setOnCompletionListener(VideoViewListener())
            } else {
                webView.evaluateJavascript(
                    addPlayVideoCompletedListener(),
                    null
                )
            }
        }
        fullscreenMode.enter()
    }

    private fun addPlayVideoCompletedListener(): String {

        // lastVideoElement keeps a repeated show on the same element from adding a second ended
        // listener; only the first element matched by querySelector is hooked.
        return """
        if (typeof window.lastVideoElement === 'undefined') {
            window.lastVideoElement = null;
        }
        var currentVideoElement = document.querySelector('video');
        
        if (currentVideoElement && currentVideoElement !== window.lastVideoElement) {
            window.lastVideoElement = currentVideoElement;
            
            function onPlayVideoCompleted() {
                console.log("Video ended event triggered");
            
                // Must match Javascript interface name and method
                $JS_HANDLER_NAME.$FUNCTION_ON_PLAY_VIDEO_COMPLETED(); 
            }
            
            currentVideoElement.addEventListener('ended', onPlayVideoCompleted);
            
            // Store the handler function for later removal
            currentVideoElement.onPlayVideoCompleted = onPlayVideoCompleted;
            
            console.log("Add video ended listener");
        }
    """
    }

    override fun onHideCustomView() {
        fullScreenView?.let {
            getWebViewContainer()?.removeView(it)
            fullScreenView = null
        }
        // The script acts only when a stored handler exists on the first video element, so it does
        // nothing when none was added.
        webView.evaluateJavascript(removePlayVideoCompletedListener(), null)
        customViewCallback?.let {
            // Callbacks whose class name contains .chromium. are not notified; the field is
            // cleared either way, so a second hide notifies nobody.
            if (it.javaClass.name.contains(".chromium.").not()) {
                it.onCustomViewHidden()
            }
            customViewCallback = null
        }
        fullscreenMode.exit()
        onBackPressedCallback?.isEnabled = false
    }

    private fun removePlayVideoCompletedListener(): String {
        return """
        var currentVideoElement = document.querySelector('video');
        
        if (currentVideoElement && currentVideoElement.onPlayVideoCompleted) {
            currentVideoElement.removeEventListener('ended', currentVideoElement.onPlayVideoCompleted);
            
            // Clean up the stored reference
            delete currentVideoElement.onPlayVideoCompleted;
            window.lastVideoElement = null;
            
            console.log("Remove video ended listener");
        }
    """
    }

    private inner class VideoViewListener : MediaPlayer.OnCompletionListener {

        override fun onCompletion(mp: MediaPlayer) {
            onHideCustomView()
        }
    }

    inner class VideoPlayHandler {

        @JavascriptInterface
        fun onPlayVideoCompleted() {
            // Methods called through a JavascriptInterface run off the main thread, so the view
            // changes in onHideCustomView are posted to Main.
            launch(Dispatchers.Main) { onHideCustomView() }
        }
    }


    private inner class FullscreenMode : ActivityImmersiveMode(activity) {

        /**
         * Runs after the view is added; listeners hear of fullscreen only once immersive mode is
         * set.
         */
        override fun enter() {
            super.enter()
            onPlayVideoListener?.onEnterFullscreen()
        }

        override fun exit() {
            super.exit()
            onPlayVideoListener?.onExitFullscreen()
        }
    }
}
