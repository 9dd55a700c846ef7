/*
 * Shows a styled placeholder in an ImageView, then loads a bitmap for the target's uri in a
 * coroutine and draws it as a circle, with rounded corners or plain. Each call cancels the job
 * already tagged on the same view through LoadImageJobManager, tags its own lazily started job,
 * and only then starts it, so the tag always names the latest request. The coroutine may wait for
 * layout to learn the view size before calling ImageCacheManager.getOrPut, and it draws only if
 * the weakly held view is still reachable. Attach-state listeners cancel the job when the view
 * leaves the window. clearJob untags a view only while the tag still points at the finishing job,
 * so a newer load stays registered.
 */
package com.ixtefen.sdk.android.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.util.Size
import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.ixtefen.sdk.android.exts.coroutineScope
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toCircular
import com.ixtefen.sdk.android.exts.toRoundedCorner
import com.ixtefen.sdk.android.utils.ImageTarget
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A job to prepare the image bitmap to the imageview
 */
class LoadImageJob(private val imageView: ImageView) {
    private val context: Context = imageView.context
    private val coroutineScope: CoroutineScope = context.coroutineScope
    /**
     * Read inside the coroutine; when it yields null, the load skips sizing and drawing.
     */
    private val imageViewRef = WeakReference(imageView)

    /**
     * Sets the placeholder before anything else, so an earlier image is replaced (or cleared) at
     * once, even while the new bitmap is pending.
     */
    fun load(imageTarget: ImageTarget) {
        // show place holder
        setPlaceHolder(imageView, imageTarget)

        // cancel pending previous job with same imageview
        LoadImageJobManager.getJob(imageView)?.run {
            cancel()
        }

        // create load image bitmap job, started once registered
        val job = coroutineScope
            .launch(Dispatchers.Main.immediate, start = CoroutineStart.LAZY) {
                // A null uri gives a null bitmap, so setImage draws nothing and the placeholder
                // stays.
                val bitmap = imageTarget.uri?.run {
                    // no target size when the imageview is already gone
                    val targetSize = imageViewRef.get()?.let { getTargetSize(it) }
                    ImageCacheManager.getOrPut(
                        uri = this,
                        targetSize = targetSize
                    )
                }

                // Stops without drawing if the view was collected while loading.
                val imageView = imageViewRef.get() ?: return@launch
                setImage(imageView, imageTarget, bitmap)
                // clear job
                val job = coroutineContext.job
                // Untags the view only if no newer load has replaced this job in the meantime.
                clearJob(imageView, job)
            }

        // handle attached state change
        // clear the reference when imageview is detached from window
        if (imageView.isAttachedToWindow) {
            val listener =
                object : OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // no-op
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        // cancel this job
                        imageView.removeOnAttachStateChangeListener(this)
                        job.cancel()
                        clearJob(imageView, job)
                    }
                }
            imageView.addOnAttachStateChangeListener(listener)
            // Drops the listener once the job completes or is cancelled, so a finished load no
            // longer reacts to a detach.
            job.invokeOnCompletion { imageView.removeOnAttachStateChangeListener(listener) }
        } else {
            imageView
                .addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        imageView.removeOnAttachStateChangeListener(this)
                        // Guards against a view that is already detached again by the time this
                        // attach callback runs.
                        if (!imageView.isAttachedToWindow) {
                            // imageView is already detached
                            // cancel this job
                            job.cancel()
                            clearJob(imageView, job)
                            return
                        }
                        imageView
                            .addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                                override fun onViewAttachedToWindow(v: View) {
                                    // no-op
                                }

                                override fun onViewDetachedFromWindow(v: View) {
                                    // cancel this job
                                    imageView.removeOnAttachStateChangeListener(this)
                                    job.cancel()
                                    clearJob(imageView, job)
                                }
                            })
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        // no-op
                    }
                })
        }

        // register this job for the imageview
        LoadImageJobManager.setJob(imageView, job)
        // Starting only after setJob matters with Main.immediate: on the main thread, a body that
        // never suspends (for example a null uri) would otherwise call clearJob before the tag is
        // set, leaving a finished job tagged.
        job.start()
    }

    /**
     * Returns the measured size at once when both sides are positive; otherwise it suspends until
     * the next global layout and resumes with the size at that time, or null if a side is still
     * zero. For example, a view that is 0x120 now and 300x120 after layout gives Size(300, 120).
     */
    private suspend fun getTargetSize(imageView: ImageView): Size? {
        // use current size
        if (imageView.width > 0 && imageView.height > 0) {
            return Size(imageView.width, imageView.height)
        }

        return suspendCancellableCoroutine { cont ->
            fun getSize(): Size? {
                return if (imageView.width > 0 && imageView.height > 0) {
                    Size(imageView.width, imageView.height)
                } else {
                    null
                }
            }

            val viewTreeObserver = imageView.viewTreeObserver
            val listener =
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val viewTreeObserver = imageView.viewTreeObserver
                        // The observer is fetched fresh and checked because removing a listener
                        // from an observer that is no longer alive throws IllegalStateException.
                        if (viewTreeObserver.isAlive) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }

                        // Resuming a continuation twice, or after it was cancelled, throws; the
                        // isActive check and the caught exception keep a late layout pass from
                        // failing.
                        if (cont.isActive) {
                            try {
                                cont.resume(getSize())
                            } catch (ignore: IllegalStateException) {
                                // noop
                            }
                        }
                    }
                }
            viewTreeObserver.addOnGlobalLayoutListener(listener)
            // Removes the layout listener when the wait is cancelled, for example by job.cancel
            // after a detach.
            cont.invokeOnCancellation {
                val viewTreeObserver = imageView.viewTreeObserver
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
        }
    }

    private fun clearJob(imageView: ImageView, job: Job) {
        val currentJob = LoadImageJobManager.getJob(imageView)
        if (currentJob == job) {
            // only clear when the imageview still holds this job
            LoadImageJobManager.clearJob(imageView)
        }
    }

    /**
     * isCircular takes precedence over cornerRadius. ColorDrawable placeholders are shaped
     * directly, while other drawables are first turned into a bitmap. A null placeholder, or a
     * null toBitmap result, clears the view's drawable.
     */
    private fun setPlaceHolder(imageView: ImageView, target: ImageTarget) {
        val placeHolder =
            target.placeHolder?.let { placeHolder ->
                when (placeHolder) {
                    is ColorDrawable -> {
                        if (target.isCircular) {
                            placeHolder.toCircular()
                        } else {
                            if (target.cornerRadius > 0f) {
                                placeHolder.toRoundedCorner(radius = target.cornerRadius)
                            } else {
                                placeHolder
                            }
                        }
                    }
                    else -> {
                        if (target.isCircular) {
                            placeHolder
                                .toBitmap()
                                ?.toCircular()
                        } else {
                            if (target.cornerRadius > 0f) {
                                placeHolder
                                    .toBitmap()
                                    ?.toRoundedCorner(radius = target.cornerRadius)
                            } else {
                                placeHolder
                            }
                        }
                    }
                }
            }
        imageView.setImageDrawable(placeHolder)
    }

    /**
     * A null bitmap leaves the placeholder showing; because isCircular is checked first,
     * isCircular with cornerRadius 8f still draws a circle.
     */
    private fun setImage(
        imageView: ImageView,
        target: ImageTarget,
        bitmap: Bitmap?,
    ) {
        bitmap?.run {
            when {
                target.isCircular -> imageView.setImageDrawable(this.toCircular())
                target.cornerRadius > 0f -> {
                    imageView.setImageDrawable(this.toRoundedCorner(radius = target.cornerRadius))
                }
                else -> imageView.setImageBitmap(this)
            }
        }
    }
}
