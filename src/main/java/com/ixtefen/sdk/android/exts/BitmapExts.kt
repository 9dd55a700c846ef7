/*
 * Converts between Bitmap, PNG bytes and Drawable. Compression and byte decoding switch to
 * MSDKDispatchers.IO, and decoding returns null on OutOfMemoryError instead of throwing. Drawables
 * are built with the application resources held by MSDK. use recycles a bitmap once a block has
 * finished with it.
 */
package com.ixtefen.sdk.android.exts

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.annotation.WorkerThread
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.withContext

/* ============================================================== *
 * Convert to bytes
 * ============================================================== */

internal suspend fun Bitmap?.toBytes(): ByteArray? {
    // A null receiver returns null before any dispatcher switch.
    val bitmap = this ?: return null
    return withContext(MSDKDispatchers.IO) {
        // PNG is lossless, so the quality argument 100 has no effect. use closes the stream even
        // if compress throws.
        ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.toByteArray()
        }
    }
}

/* ============================================================== *
 * Convert to bitmap
 * ============================================================== */

@WorkerThread
internal fun ByteArray.decodeBitmap(): Bitmap? {
    return try {
        // decodeByteArray returns null for data it cannot decode. Only OutOfMemoryError is caught
        // here; other throwables propagate.
        BitmapFactory.decodeByteArray(this, 0, this.size)
    } catch (e: OutOfMemoryError) {
        null
    }
}

internal suspend fun ByteArray.toBitmap(): Bitmap? {
    // An empty array returns null without a dispatcher switch.
    if (this.isEmpty()) return null
    return withContext(MSDKDispatchers.IO) {
        this@toBitmap.decodeBitmap()
    }
}

@WorkerThread
internal fun Resources.decodeBitmap(@DrawableRes imageRes: Int): Bitmap? {
    return try {
        BitmapFactory.decodeResource(this, imageRes)
    } catch (e: OutOfMemoryError) {
        null
    }
}

/* ============================================================== *
 * Convert to drawable
 * ============================================================== */

internal fun Bitmap?.toDrawable(): Drawable? {
    this ?: return null
    return BitmapDrawable(MSDK.application.resources, this)
}

/**
 * Unlike toDrawable, the resulting drawable clips the bitmap to rounded corners of the given
 * radius.
 */
internal fun Bitmap.toRoundedCorner(radius: Float): Drawable {
    return RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply {
        cornerRadius = radius
    }
}

// return Rounded Bitmap Drawable with max corner (circular)
internal fun Bitmap.toCircular(): Drawable {
    // isCircular sets the corner radius to half the bitmap's smaller side, so a 100x60 bitmap gets
    // radius 30.
    return RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply {
        isCircular = true
    }
}

/**
 * The bitmap is recycled after the block, whether it returns or throws. The returned value must
 * not depend on the bitmap's pixels afterwards.
 */
internal inline fun <R> Bitmap.use(block: (Bitmap) -> R): R {
    try {
        return block.invoke(this)
    } finally {
        // The isRecycled check skips recycling if the block already did it.
        if (!isRecycled) {
            recycle()
        }
    }
}
