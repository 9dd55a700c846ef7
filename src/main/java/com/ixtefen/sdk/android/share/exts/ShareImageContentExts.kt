/*
 * Resolves a shareable Uri for image share content. File content supplies its own fileUri. Any
 * other content goes through getImageFilePath to get a local file path, which FileUtils turns into
 * a shared Uri. Bytes and resource content are decoded to a Bitmap and written to a file once, and
 * the path is kept in cachedFilePath so later calls reuse it.
 */
package com.ixtefen.sdk.android.share.exts

import android.graphics.Bitmap
import android.net.Uri

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.decodeBitmap
import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.share.model.CacheableShareContent
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareImageResourceContent
import com.ixtefen.sdk.android.utils.FileUtils

import kotlinx.coroutines.withContext

/**
 * A present fileUri is returned without touching the file system, and a null path from
 * getImageFilePath is still passed to getSharedFileUri.
 */
suspend fun ShareImageContent.getImageUri(outputFileName: String): Uri? {
    val imageUri = (this as? ShareImageFileContent)?.fileUri
    return imageUri ?: FileUtils.getSharedFileUri(getImageFilePath(outputFileName))
}

private suspend fun ShareImageContent.getImageFilePath(outputFileName: String): String? {
    if (isInvalid()) return null
    if (outputFileName.isEmpty()) return null
    when (this) {
        is ShareImageFileContent -> return filePath
        is CacheableShareContent -> {
            // Checking the cached path first lets a second share of the same content skip decoding
            // and writing.
            cachedFilePath?.let { return it }
            val bitmap = decodeBitmap() ?: return null
            try {
                // outputFileName only supplies the extension here, with "png" passed as the
                // fallback.
                val extension = outputFileName.fallbackFileExtension { "png" }
                return FileUtils.saveBitmapToFileAsync(bitmap, extension).also { cachedFilePath = it }
            } finally {
                // The decoded bitmap is only needed to write the file
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
        else -> return null
    }
}

private suspend fun CacheableShareContent.decodeBitmap(): Bitmap? = when (this) {
    is ShareImageBytesContent -> imageData.toBitmap()
    is ShareImageResourceContent -> decodeBitmapFromResource()
    else -> null
}

private suspend fun ShareImageResourceContent.decodeBitmapFromResource(): Bitmap? = withContext(
    MSDKDispatchers.IO) {
        return@withContext MSDK.application.resources.decodeBitmap(imageRes)
    }
