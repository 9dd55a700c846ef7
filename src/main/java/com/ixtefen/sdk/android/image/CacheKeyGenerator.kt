/*
 * Derives a cache key for an image URI and target size. The URI string is combined with the
 * content's size and modification time, taken first from MediaStore columns, then from document
 * columns, then from the file descriptor length, so a changed file yields a new key. The combined
 * text is SHA-256 hashed, URL-safe Base64 encoded, filtered and cut to at most 120 characters.
 */
package com.ixtefen.sdk.android.image

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Size
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.toSha256

internal object CacheKeyGenerator {

    fun generateKey(uri: Uri, targetSize: Size?): String {
        // A null targetSize appends "null" for both sides, giving "#nullxnull", which differs from
        // any real size.
        return buildKey(uri).plus("#").plus(targetSize?.width).plus("x").plus(targetSize?.height).normalizeKey()
    }

    private fun buildKey(uri: Uri): String {
        val app = MSDK.application
        val uriStr = uri.toString()

        var size = 0L
        var modified = 0L

        // step 1
        runCatching {
            val cursor1 = app.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED),
                null,
                null,
                null
            )
            cursor1?.use {
                if (it.moveToFirst()) {
                    val sizeIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                    size = it.getLong(sizeIndex)
                    val dateModifiedIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                    // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds,
                    // matching the millisecond value read in step 2.
                    modified = it.getLong(dateModifiedIndex).times(1000)
                }
            }
        }

        // step 2
        if (size == 0L && modified == 0L) {
            runCatching {
                val cursor2 = app.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                    null,
                    null,
                    null
                )
                cursor2?.use {
                    if (it.moveToFirst()) {
                        val sizeIndex = it.getColumnIndexOrThrow(OpenableColumns.SIZE)
                        size = it.getLong(sizeIndex)
                        val lastModifyIndex = it.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                        modified = it.getLong(lastModifyIndex)
                    }
                }
            }
        }

        // step 3
        if (size == 0L && modified == 0L) {
            runCatching {
                val fd = app.contentResolver.openAssetFileDescriptor(uri, "r")
                // Only the size is known here, so modified stays zero.
                fd?.use { size = it.length }
            }
        }

        return "$uriStr#$size#$modified"
    }

    private fun String.normalizeKey(): String {
        // The filter strips uppercase Base64 letters and '=' before lowercase runs, so only a-z,
        // 0-9, '_' and '-' remain.
        return Base64.encodeToString(toSha256(), Base64.NO_WRAP or Base64.URL_SAFE)
            .replace("[^a-z0-9_-]".toRegex(), "") // Remove unsupported characters
            .take(120) // Max length 120 chars
            .lowercase() // Ensure lowercase after filtering
    }
}
