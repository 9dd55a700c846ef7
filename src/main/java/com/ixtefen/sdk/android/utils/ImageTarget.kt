/*
 * Holds the source URI and display options for one image load. Each setter returns this so calls
 * chain, and into() hands the target to a new LoadImageJob.
 */
package com.ixtefen.sdk.android.utils

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.image.LoadImageJob
import java.io.File

class ImageTarget {

    internal val uri: Uri?
    internal var placeHolder: Drawable? = null
    internal var isCircular: Boolean = false
    internal var cornerRadius: Float = 0f

    constructor(url: String?) {
        // A null URL leaves uri null, and that null is passed on to LoadImageJob unchanged.
        this.uri = if (url != null) Uri.parse(url) else null
    }

    constructor(file: File) {
        // A missing file, or a failed conversion, leaves uri null.
        this.uri = FileUtils.toUri(file)
    }

    constructor(uri: Uri) {
        this.uri = uri
    }

    fun placeholder(@DrawableRes res: Int): ImageTarget {
        this.placeHolder = ContextCompat.getDrawable(MSDK.application, res)
        return this
    }

    fun placeholder(drawable: Drawable?): ImageTarget {
        this.placeHolder = drawable
        return this
    }

    fun isCircular(circular: Boolean): ImageTarget {
        this.isCircular = circular
        return this
    }

    fun cornerRadius(radius: Float): ImageTarget {
        this.cornerRadius = radius
        return this
    }

    fun into(imageView: ImageView) {
        // Falls back to a dark gray ColorDrawable when no placeholder was set, so LoadImageJob
        // always receives a placeholder.
        this.placeHolder = this.placeHolder ?: ColorDrawable(
            ContextCompat.getColor(MSDK.application, android.R.color.darker_gray)
        )
        LoadImageJob(imageView).load(this)
    }
}
