package com.ixtefen.sdk.android.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import android.webkit.MimeTypeMap
import androidx.annotation.RawRes
import androidx.core.content.FileProvider
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.withContext

object FileUtils {

fun toUri(file: File): Uri? {
    return if (!file.exists()) {
        null
    } else {
        try {
            Uri.fromFile(file)
        } catch (ex: Exception) {
            null
        }
    }
}

fun getSharedFileUri(filePath: String?): Uri? {
    return if (!filePath.isNullOrEmpty()) {
        getSharedFileUri(File(filePath))
    } else {
        null
    }
}

/**
 * The authority is the package name plus ".msdk.fileprovider", so a provider with that authority
 * must be declared. A missing file, or any exception from getUriForFile, gives null.
 */
fun getSharedFileUri(file: File): Uri? {
    return if (!file.exists()) {
        null
    } else {
        val ctx: Context = MSDK.application
        val providerAuthority = ctx.packageName + ".msdk.fileprovider"
        try {
            FileProvider.getUriForFile(ctx, providerAuthority, file)
        } catch (ex: Exception) {
            null
        }
    }
}

private suspend fun saveToFileAsync(
    dirPath: String,
    fileName: String,
    overwrite: Boolean = true,
    block: (File) -> Boolean,
): Boolean {
    val dir = File(dirPath)
    // mkdir creates only the last directory, so its parent must already exist; otherwise false is
    // returned without writing.
    if (!dir.exists() && !dir.mkdir()) {
        return false
    }
    return withContext(MSDKDispatchers.IO) {
        val file = File(dir, fileName)
        // Deleting first makes each write start from an empty file. With overwrite off, the
        // existing file stays, which is how saveTextToFileAsync appends.
        if (overwrite && file.exists()) {
            file.delete()
        }
        try {
            block(file)
        } catch (ex: Exception) {
            false
        }
    }
}

suspend fun saveTextToFileAsync(
    data: String,
    dirPath: String,
    fileName: String,
    overwrite: Boolean = true,
): Boolean {
    return saveToFileAsync(dirPath, fileName, overwrite) { file ->
        if (overwrite) file.writeText(data) else file.appendText(data)
        true
    }
}

/**
 * Returns "" alike for a missing file, a read error and an empty file.
 */
suspend fun loadTextFromFileAsync(file: File): String {
    if (!file.exists()) return ""
    return withContext(MSDKDispatchers.IO) {
        try {
            file.readText()
        } catch (ex: IOException) {
            ""
        }
    }
}

suspend fun saveBitmapToFileAsync(
    bitmap: Bitmap?,
    fileName: String,
    dirPath: String = MSDK.application.getMSDKCacheDir().absolutePath,
): String {
    return if (bitmap == null) {
        ""
    } else {
        // On success returns dirPath, the separator and fileName joined, e.g. "/cache/a.png". If
        // compress or the write fails, it returns "".
        if (saveToFileAsync(dirPath, fileName) { file ->
                FileOutputStream(file).use { fos ->
                    val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                    success
                }
            }
        ) {
            "$dirPath${File.separator}$fileName"
        } else {
            ""
        }
    }
}

suspend fun saveRawToFileAsync(
    @RawRes rawRes: Int,
    fileName: String,
    dirPath: String = MSDK.application.getMSDKCacheDir().absolutePath,
): String {
    // Android never assigns resource ID 0, so it is treated as no resource.
    return if (rawRes == 0) {
        ""
    } else {
        if (saveToFileAsync(dirPath, fileName) { file ->
                FileOutputStream(file).use { fos ->
                    MSDK.application.resources.openRawResource(rawRes).use { ins ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        while (true) {
                            len = ins.read(buffer)
                            if (len <= 0) break
                            fos.write(buffer, 0, len)
                        }
                        fos.flush()
                    }
                    true
                }
            }
        ) {
            "$dirPath${File.separator}$fileName"
        } else {
            ""
        }
    }
}

fun getMimeType(fileName: String?): String? {
    // Uses the text after the last dot, so "a.tar.gz" looks up "gz". A name with no dot or with a
    // trailing dot gives null.
    return fileName?.substringAfterLast(".", "")?.takeIf { it.isNotEmpty() }?.let {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
    }
}

suspend fun createVideoThumbnail(videoPath: String, size: Int): Bitmap? {
    return UriUtils.videoUriToBitmap(Uri.parse(videoPath), Size(size, size))
}
}
