/*
 * Turns drawables into bitmaps and builds drawables from an ImageResource or a ColorDrawable's
 * color. Conversion failures become null rather than exceptions, and the color helpers copy the
 * color into a new GradientDrawable shaped as a rounded rectangle or an oval.
 */
package com.ixtefen.sdk.android.exts

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap as toBitmapCompat

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.ImageResource

fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight
): Bitmap? {
    try {
        // Opaque drawables use RGB_565, which has no alpha channel; any other opacity needs
        // ARGB_8888.
        val config =
            if (opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        // Sizes are raised to the intrinsic size, so asking for width 10 on a drawable 48 wide
        // renders it 48 wide.
        return toBitmapCompat(width.coerceAtLeast(intrinsicWidth), height.coerceAtLeast(intrinsicHeight), config)
    } catch (e: IllegalArgumentException) {
        return null
    } catch (e: OutOfMemoryError) {
        return null
    }
}

fun ImageResource?.toDrawable(): Drawable? {
    return when {
        this == null -> null
        // A nonzero resource id wins over imageData when both are set.
        this.imageRes != 0 -> ContextCompat.getDrawable(MSDK.application, this.imageRes)
        this.imageData != null -> {
            this.imageData.decodeBitmap()
                ?.let { BitmapDrawable(MSDK.application.resources, it) }
        }
        else -> null
    }
}

fun ColorDrawable.toRoundedCorner(radius: Float): Drawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = radius
    }
}
fun ColorDrawable.toCircular(): Drawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }
}
