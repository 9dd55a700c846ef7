/*
 * Draws a control overlay with a play/pause button, a seek bar and current and total time labels,
 * and drives whatever MediaController.MediaPlayerControl is passed to setMediaPlayer. Setting the
 * view VISIBLE calls show, which refreshes the controls, starts a self-reposting progress runnable
 * and schedules hideRunnable to set the view GONE after hideTimeoutInMs. The progress runnable
 * stops reposting once the view is not visible, the player is paused or the user is dragging.
 * While the thumb is dragged, the seek bar listener seeks the player, and on release it restarts
 * the progress loop.
 */
package com.ixtefen.sdk.android.share.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.ixtefen.sdk.android.share.core.R
import com.ixtefen.sdk.android.share.core.databinding.LayoutVideoControlBinding
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.Formatter

internal class VideoControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val binding = LayoutVideoControlBinding.inflate(LayoutInflater.from(context), this)

    // Controls hide after 3 seconds by default.
    private var hideTimeoutInMs = 3000L

    private var dragging = false

    private var player: MediaController.MediaPlayerControl? = null

    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, LocaleUtils.getLocale())

    private val setProgressRunnable = object : Runnable {
        override fun run() {
            val pos = setProgress()
            if (!dragging && visibility == View.VISIBLE && player!=null && player!!.isPlaying) {
                // Waits until the next whole second of playback: at position 2350 ms it posts
                // again after 650 ms, so the time label changes close to each second boundary.
                postDelayed(this, (1000 - pos % 1000).toLong())
            }
        }
    }

    /**
     * This goes through the overridden setVisibility, so hide also removes any pending progress
     * update.
     */
    private val hideRunnable = Runnable {
        visibility = View.GONE
    }

    private fun initView() {
        with(binding.playButton) {
            requestFocus()
            // Besides toggling playback, calling show restarts the auto-hide timer so the controls
            // stay up after a tap.
            setOnClickListener {
                pauseResume()
                show()
            }
        }

        with(binding.progress) {
            setOnSeekBarChangeListener(mSeekListener)
            // The bar works in thousandths of the duration, which matches the factor of 1000 used
            // in setProgress and onProgressChanged.
            max = 1000
        }
    }

    private fun pauseResume() {
        if (player?.isPlaying == true) {
            player?.pause()
        } else {
            player?.start()
        }
        updatePausePlay()
    }

    fun setMediaPlayer(player: MediaController.MediaPlayerControl) {
        this.player = player
        // Updates the button icon at once to match the new player's state.
        updatePausePlay()
    }

    override fun setVisibility(visibility: Int) {
        if (visibility == View.VISIBLE) {
            show()
        } else {
            hide()
        }
        super.setVisibility(visibility)
    }

    fun setHideTimeout(timeMs: Long) {
        hideTimeoutInMs = timeMs
    }

    private fun show() {
        // setVisibility calls show before super.setVisibility, so this still reads the old value,
        // and the one-time refresh runs only when the view is becoming visible.
        if (visibility != View.VISIBLE) {
            setProgress()
            binding.playButton.requestFocus()
            disableUnsupportedButtons()
        }

        updatePausePlay()

        post(setProgressRunnable)
        // With a timeout of zero or less no hide is scheduled. Otherwise, removing first keeps a
        // single pending hide, and each call pushes the deadline back.
        if (hideTimeoutInMs > 0) {
            removeCallbacks(hideRunnable)
            postDelayed(hideRunnable, hideTimeoutInMs)
        }
    }

    private fun hide() {
        // This runs before super.setVisibility, so it reads the old value and removes the progress
        // callback only if the view was visible before this call.
        if (visibility == View.VISIBLE) {
            removeCallbacks(setProgressRunnable)
        }
    }

    private fun disableUnsupportedButtons() {
        // With no player set, every check here fails, so both the button and the bar end up
        // disabled. The bar stays enabled if the player can seek in either direction.
        if (player?.canPause() != true) {
            binding.playButton.isEnabled = false
        }
        if (player?.canSeekBackward() == true) {
            return
        }

        if (player?.canSeekForward() == true) {
            return
        }

        binding.progress.isEnabled = false
    }

    private fun updatePausePlay() {
        if (player?.isPlaying == true) {
            binding.playButton.setImageResource(R.drawable.video_pause_button)
        } else {
            binding.playButton.setImageResource(R.drawable.video_play_button)
        }
    }

    private fun setProgress(): Int {
        // Returns the position in ms, or 0 with the bar and labels left untouched when there is no
        // player or the user is dragging.
        val player = player ?: return 0
        if (dragging) {
            return 0
        }

        val position = player.currentPosition
        val duration = player.duration
        if (duration > 0) {
            // use long to avoid overflow
            val pos = 1000L * position / duration
            binding.progress.progress = pos.toInt()
        }
        val percent = player.bufferPercentage
        // The buffer percentage of 0 to 100 is scaled by 10 to the bar's range of 0 to 1000.
        binding.progress.secondaryProgress = percent * 10

        binding.totalTime.text = stringForTime(duration)
        binding.currentTime.text = stringForTime(position)

        return position
    }

    /**
     * For example, 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
     */
    private fun stringForTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000

        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        // formatter appends into formatBuilder, so the builder is cleared first or earlier results
        // would be returned with the new one.
        formatBuilder.setLength(0)
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    private val mSeekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(bar: SeekBar) {
            show()
            dragging = true
            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            removeCallbacks(setProgressRunnable)
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return
            }
            // With no player the duration counts as 0, so the computed target is 0 and the safe
            // call below seeks nothing.
            val duration = player?.duration?.toLong() ?: 0L

            // Maps the bar back to ms, so progress 250 of a 120000 ms video seeks to 30000. Long
            // arithmetic keeps the product from overflowing.
            val newPosition = (duration * progress / 1000L)
            player?.seekTo(newPosition.toInt())
            binding.currentTime.text = stringForTime(newPosition.toInt())
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Clearing the flag first lets setProgress read the player again instead of returning
            // 0.
            dragging = false
            setProgress()
            updatePausePlay()
            show()

            // Ensure that progress is properly updated in the future,
            // the call to show() does not guarantee this because it is a
            // no-op if we are already showing.
            post(setProgressRunnable)
        }
    }

    init {
        initView()
    }
}
