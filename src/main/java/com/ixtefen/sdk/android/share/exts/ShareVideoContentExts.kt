/*
 * Resolves a shareable Uri for video share content. A file content's fileUri is used directly;
 * otherwise a file path is resolved and passed to FileUtils.getSharedFileUri. Raw video resources
 * are copied to a file once, and the result is kept in cachedFilePath.
 */
package com.ixtefen.sdk.android.share.exts

import android.net.Uri

import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.model.ShareVideoResourceContent
import com.ixtefen.sdk.android.utils.FileUtils

suspend fun ShareVideoContent.getVideoUri(outputFileName: String): Uri? {
    val videoUri = (this as? ShareVideoFileContent)?.fileUri
    return videoUri ?: FileUtils.getSharedFileUri(getVideoFilePath(outputFileName))
}

private suspend fun ShareVideoContent.getVideoFilePath(outputFileName: String): String? {
    if (isInvalid()) return null
    if (outputFileName.isEmpty()) return null
    return when (this) {
        is ShareVideoFileContent -> filePath
        is ShareVideoResourceContent -> {
            // The extension is computed even when cachedFilePath is already set, with "mp4" as the
            // fallback.
            val extension = outputFileName.fallbackFileExtension { "mp4" }
            cachedFilePath ?: FileUtils.saveRawToFileAsync(videoRes, extension).also { cachedFilePath = it }
        }
        else -> null
    }
}
