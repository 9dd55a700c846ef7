/*
 * Provides URI helpers for decoding bitmaps and for reading file paths, names, sizes and MIME
 * types, with the MSDK application as context. The bitmap calls pick a decoder by FileType and
 * give null when the factory creates none. The path, name and size calls each build a new
 * FileUriParser. getMimeType runs on the IO dispatcher and tries three sources in turn: the file
 * name, the content resolver, then probing the URI path.
 */
package com.ixtefen.sdk.android.utils

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.image.UriBitmapDecoderFactory
import com.ixtefen.sdk.android.model.FileType
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.withContext

internal object UriUtils {
    suspend fun imageUriToBitmap(uri: Uri, targetSize: Size? = null): Bitmap? {
        return UriBitmapDecoderFactory.create(FileType.IMAGE)?.toBitmap(uri, targetSize)
    }

    suspend fun videoUriToBitmap(uri: Uri, targetSize: Size? = null): Bitmap? {
        return UriBitmapDecoderFactory.create(FileType.VIDEO)?.toBitmap(uri, targetSize)
    }

    suspend fun getFilePath(uri: Uri, fileType: FileType = FileType.DEFAULT): String? {
        return FileUriParser(MSDK.application).getFilePath(uri, fileType)
    }

    suspend fun getFileName(uri: Uri, fileType: FileType = FileType.DEFAULT): String? {
        return FileUriParser(MSDK.application).getFileName(uri, fileType)
    }

    suspend fun getFileSize(uri: Uri, fileType: FileType = FileType.DEFAULT): Long {
        // A null size from the parser is reported as 0L.
        return FileUriParser(MSDK.application).getFileSize(uri, fileType) ?: 0L
    }

    suspend fun getMimeType(uri: Uri?, fileType: FileType = FileType.DEFAULT): String? = withContext(
        MSDKDispatchers.IO) {
        // A null uri returns at once, before any lookup.
        if (uri == null) return@withContext null

        val fileName = getFileName(uri, fileType)
        // The file name, possibly null, is the first source tried.
        var mimeType = FileUtils.getMimeType(fileName)

        // Attempt to get the MIME type from the content resolver
        if (mimeType == null) {
            mimeType = MSDK.application.contentResolver.getType(uri)
        }

        // Attempt to get the MIME type from the URI path on Android 8 and above
        if (mimeType.isNullOrEmpty()) {
            // java.nio.file Files and Paths exist only from API 26, hence the version gate.
            if (BuildEnv.Version.isAndroid8orAbove()) {
                // uri.path may be null or may not name a real file; any exception becomes null,
                // and probeContentType can also return null itself.
                mimeType = runCatching { Files.probeContentType(Paths.get(uri.path)) }.getOrNull()
            }
        }

        mimeType
    }
}
