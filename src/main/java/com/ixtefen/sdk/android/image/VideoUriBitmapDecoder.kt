/*
 * Produces a Bitmap preview for a video Uri on the IO dispatcher, or null. It first asks
 * ThumbnailUtils for a thumbnail from the resolved file path. If no thumbnail comes back, it
 * decodes a frame straight from the Uri with MediaMetadataRetriever. Both paths log failures and
 * return null rather than throw.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.utils.UriUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.withContext

internal class VideoUriBitmapDecoder : UriBitmapDecoder {
    override suspend fun toBitmap(uri: Uri, target: Size?): Bitmap? {
        // A null target becomes 512 by 512, and both the thumbnail path and the frame path use
        // that size.
        val size = target ?: Size(512, 512)
        return withContext(MSDKDispatchers.IO) {
            val bmp = runCatching {
                val filePath = UriUtils.getFilePath(uri, FileType.VIDEO)
                // A Uri with no resolvable file path yields null without logging and falls through
                // to the frame fallback.
                if (filePath == null) {
                    null
                } else if (BuildEnv.Version.isAndroid10orAbove()) {
                    // Only this overload honours size; the pre-Android 10 call below always
                    // returns the fixed MINI_KIND size.
                    ThumbnailUtils.createVideoThumbnail(File(filePath), size, null)
                } else {
                    @Suppress("DEPRECATION")
                    ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND)
                }
            }.onFailure { Logger.i("decode video thumbnail failed $uri") }.getOrNull()
            // A null thumbnail and a caught exception both reach getVideoFrame.
            if (bmp != null) return@withContext bmp
            getVideoFrame(uri, size)
        }
    }

    // Closes through AutoCloseable on Android 10+, otherwise falls back to release()
    @Throws(IOException::class)
    private fun MediaMetadataRetriever.use(block: (MediaMetadataRetriever) -> Bitmap?): Bitmap? {
        if (BuildEnv.Version.isAndroid10orAbove()) {
            return (this as AutoCloseable).use { block(this) }
        }
        // Before Android 10 the retriever is not AutoCloseable, so release() runs in finally even
        // when block throws.
        try {
            return block(this)
        } finally {
            release()
        }
    }

    /**
     * Reads the Uri through the application context instead of a file path, so it can still work
     * when getFilePath returned null.
     */
    private suspend fun getVideoFrame(uri: Uri, size: Size): Bitmap? = withContext(MSDKDispatchers.IO) {
        runCatching {
            MediaMetadataRetriever().use {
                it.setDataSource(MSDK.application, uri)
                // The scaled call takes the sync frame at or after 1000 microseconds and fits it
                // within size; the other branch returns an unscaled frame.
                if (BuildEnv.Version.isAndroid8Above()) {
                    @Suppress("NewApi")
                    it.getScaledFrameAtTime(1000L, MediaMetadataRetriever.OPTION_NEXT_SYNC, size.width, size.height)
                } else {
                    it.frameAtTime
                }
            }
        }.onFailure { Logger.i("decode video frame failed, $uri") }.getOrNull()
    }
}
