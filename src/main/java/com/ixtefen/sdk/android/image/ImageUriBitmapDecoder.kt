/*
 * Decodes a Uri into a Bitmap, shrinking it toward an optional requested size to save memory.
 * toBitmap sends http/https Uris to a path that opens a URL stream and all other Uris to the
 * content resolver. Both paths run on the IO dispatcher and turn any thrown failure into a logged
 * null. Local Uris on Android 9+ use ImageDecoder sized by computeTargetSize; the other cases go
 * through inputStreamToBitmap, which reads the bounds first and then decodes with a power-of-two
 * sample size.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Size
import android.webkit.URLUtil
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import java.io.InputStream
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.withContext

/**
 * If target image size specified, we will try our best effort to decode bitmap with down-sampling,
 * which can achieve reduce memory footprint.
 */
internal class ImageUriBitmapDecoder : UriBitmapDecoder {
    override suspend fun toBitmap(uri: Uri, target: Size?): Bitmap? {
        return if (URLUtil.isNetworkUrl(uri.toString())) {
            networkUriToBitmap(uri, target)
        } else {
            fileUriToBitmap(uri, target)
        }
    }

    private suspend fun networkUriToBitmap(uri: Uri, target: Size?): Bitmap? {
        return withContext(MSDKDispatchers.IO) {
            val bitmapResult = runCatching {
                inputStreamToBitmap(uri, target) {
                    // The lambda ignores its Uri argument and opens a new connection on each call,
                    // so a sized decode connects twice.
                    URL(uri.toString()).openStream()
                }
            }
            if (bitmapResult.isFailure) {
                Logger.i("failed to load $uri")
            }
            bitmapResult.getOrNull()
        }
    }

    private suspend fun fileUriToBitmap(uri: Uri, targetSize: Size? = null): Bitmap? {
        val context = MSDK.application
        val resolver = context.contentResolver
        return withContext(MSDKDispatchers.IO) {
            val bitmapResult = runCatching {
                if (BuildEnv.Version.isAndroid9orAbove()) {
                    ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(resolver, uri)
                    ) { decoder, info, _ ->
                        val targetSize = computeTargetSize(info.size, targetSize)
                        // A null size means no usable target or an unreadable source size, so the
                        // decoder keeps the full size.
                        targetSize?.let { decoder.setTargetSize(it.width, it.height) }
                        decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM
                    }
                } else {
                    inputStreamToBitmap(uri, targetSize) {
                        resolver.openInputStream(it)
                    }
                }
            }
            if (bitmapResult.isFailure) {
                Logger.i("decode uri to bitmap failed, $uri")
            }
            bitmapResult.getOrNull()
        }
    }

    internal fun computeTargetSize(original: Size, target: Size?): Size? {
        if (original.width <= 0 || original.height <= 0) return null
        val maxWidth = target?.width ?: 0
        val maxHeight = target?.height ?: 0
        if (maxWidth <= 0 && maxHeight <= 0) return null

        // Only the larger limit is used, so the other limit can be exceeded: a 1000x4000 source
        // with target 800x600 scales by 0.8 to 800x3200. With equal limits, 800x800 on 4000x3000
        // gives min(0.2, 0.267) and so 800x600.
        val decodingScale = when {
            // maxWidth > maxHeight => target the resized width
            maxWidth > maxHeight -> maxWidth.toFloat() / original.width

            // maxHeight > maxWidth => target the resized height
            maxHeight > maxWidth -> maxHeight.toFloat() / original.height

            // Scale to fit in height and width.
            else -> min(
                maxWidth.toFloat() / original.width,
                maxHeight.toFloat() / original.height
            )
        }.coerceAtMost(1.0f) // don't upscale
        // Truncation can round a tiny scale down to zero, so each side is clamped to at least one
        // pixel.
        val widthToUse = (original.width * decodingScale).toInt().coerceAtLeast(1)
        val heightToUse = (original.height * decodingScale).toInt().coerceAtLeast(1)
        return Size(widthToUse, heightToUse)
    }

    private fun computeInSampleSize(original: Size, target: Size): Int {
        // A zero side is accepted by computeTargetSize, but here it turns sampling off entirely.
        if (target.width <= 0 || target.height <= 0) {
            return 1
        }
        var inSampleSize = 1
        // Example: 4000x3000 toward 800x600 halves to 2000x1500, allows 2 and then 4, and stops at
        // 8 because 1500/8 < 600, so the image decodes at 1000x750.
        if (original.height > target.height || original.width > target.width) {
            val halfHeight = original.height / 2
            val halfWidth = original.width / 2
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= target.height &&
                (halfWidth / inSampleSize) >= target.width
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    internal fun inputStreamToBitmap(
        uri: Uri,
        target: Size?,
        transform: (Uri) -> InputStream?
    ): Bitmap? {
        // Without a target, the image is decoded at full size from a single stream.
        if (target == null) {
            return transform(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
        }
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // This bounds-only pass returns no bitmap and only fills outWidth and outHeight, so the
        // stream is used up and must be reopened.
        transform(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
        // Raw width and raw height are filled in by the bounds-only decode
        if (options.outWidth > 0 && options.outHeight > 0) {
            val size = Size(options.outWidth, options.outHeight)
            val decodeOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inSampleSize = computeInSampleSize(size, target)
            }
            return transform(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            }
        }
        // This full-size decode is reached when the bounds could not be read, for example when the
        // stream was null or the data was not an image.
        return transform(uri)?.use {
            BitmapFactory.decodeStream(it)
        }
    }
}
