/*
 * Stacks a LifecycleVideoView under a VideoControlView in a FrameLayout, with the video view
 * acting as the controls' player. Each click on the layout toggles the controls' visibility.
 * Because the controls start GONE, the first click shows them and starts their auto-hide timer.
 */
package com.ixtefen.sdk.android.share.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

internal class VideoLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val videoView = LifecycleVideoView(context)
    val controlView = VideoControlView(context)

    init {
        addView(videoView)
        with(controlView) {
            // Initial visibility gone
            visibility = View.GONE
            // LifecycleVideoView is a VideoView, which implements MediaPlayerControl, so the
            // controls act on it directly.
            setMediaPlayer(videoView)
        }
        addView(controlView)

        setOnClickListener {
            // Show/hide control view if video view is clicked
            controlView.visibility =
                if (controlView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }
}
