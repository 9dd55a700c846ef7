/*
 * Extends VideoView so that the playback position survives a pause and resume of a lifecycle. On
 * pause the current position is stored in the view's tag, and on resume the view seeks back to it.
 * The lifecycle comes from setLifecycle, falling back to the one on the view tree. The view
 * registers as its observer when a video URI is set and unregisters when it leaves the window.
 * Looping is applied when the media player reports it is prepared, so setIsLoopPlay takes effect
 * only if called before that point.
 */
package com.ixtefen.sdk.android.share.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

internal class LifecycleVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr), DefaultLifecycleObserver {
    private var isLoopPlay = true
    private var lifecycle: Lifecycle? = null

    /**
     * Resolved once on first access, and lazy caches a null result as well, so if no owner is
     * attached to the view tree at that moment it is never looked up again.
     */
    private val viewTreeLifecycle: Lifecycle? by lazy { findViewTreeLifecycleOwner()?.lifecycle }

    private val lifecycleCompat: Lifecycle?
        get() = lifecycle ?: viewTreeLifecycle

    fun setIsLoopPlay(isLoopPlay: Boolean) {
        this.isLoopPlay = isLoopPlay
    }

    fun setLifecycle(lifecycle: Lifecycle?) {
        this.lifecycle = lifecycle
    }

    init {
        setOnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = isLoopPlay
        }
    }

    override fun setVideoURI(uri: Uri?) {
        // Removing before adding means repeated calls to setVideoURI leave a single registration.
        lifecycleCompat?.apply {
            removeObserver(this@LifecycleVideoView)
            addObserver(this@LifecycleVideoView)
        }
        super.setVideoURI(uri)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // keep record current position if video is still visible
        if (visibility == View.VISIBLE) {
            tag = currentPosition
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        if (visibility == View.VISIBLE) {
            // Nothing has been stored yet, for example on the first resume after setVideoURI, so
            // playback is left where it is.
            if (tag == null) {
                return
            }
            // resume current position if video is still visible
            seekTo(tag as Int)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lifecycleCompat?.apply {
            // Destroy dependency if view is no longer used
            removeObserver(this@LifecycleVideoView)
        }
    }
}
