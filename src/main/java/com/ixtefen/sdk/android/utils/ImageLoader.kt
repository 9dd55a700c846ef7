/*
 * Offers static entry points that wrap a URL string, File or Uri in an ImageTarget for chained
 * setup. It also cancels the job LoadImageJobManager holds for an ImageView.
 */
package com.ixtefen.sdk.android.utils

import android.net.Uri
import android.widget.ImageView
import com.ixtefen.sdk.android.image.LoadImageJobManager
import java.io.File
import kotlin.jvm.JvmStatic

object ImageLoader {

    @JvmStatic
    fun load(url: String?): ImageTarget {
        return ImageTarget(url)
    }

    @JvmStatic
    fun load(file: File): ImageTarget {
        return ImageTarget(file)
    }

    @JvmStatic
    fun load(uri: Uri): ImageTarget {
        return ImageTarget(uri)
    }

    @JvmStatic
    fun cancel(imageView: ImageView) {
        LoadImageJobManager.getJob(imageView)?.cancel()
    }
}
