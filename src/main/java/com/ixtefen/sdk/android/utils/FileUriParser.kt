package com.ixtefen.sdk.android.utils

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.toLongOrElse
import com.ixtefen.sdk.android.model.FileType
import java.io.File
import kotlinx.coroutines.withContext

class FileUriParser(private val context: Context) {
    suspend fun getFileName(uri: Uri?, fileType: FileType): String? {
        uri ?: return null
        // if the last segment of the uri contains "." is most likely a file name
        // returns the last segment of uri
        uri.lastPathSegment?.also { lastPathSegment ->
            if (lastPathSegment.lastIndexOf(".") > 0) {
                return lastPathSegment
            }
        }
        return this.queryFileName(uri = uri, fileType = fileType)
    }

    /**
     * The document check must come first, because document uris also use the content scheme and
     * would otherwise skip the per-provider handling.
     */
    suspend fun getFilePath(uri: Uri?, fileType: FileType): String? = when {
        DocumentsContract.isDocumentUri(context, uri) -> {
            getFilePathForDocument(uri, fileType)
        }
        isContentScheme(uri) -> {
            // gets path for everything that is not a document
            this.queryFilePath(uri = uri, fileType = fileType)
        }
        // if not a content uri, uri.path directly
        else -> uri?.path
    }

    /**
     * The fallback runs only when the query yields nothing: no cursor, no row, or no size column.
     */
    suspend fun getFileSize(uri: Uri, fileType: FileType): Long? = this.queryInfo(
        uri = uri, projection = OpenableColumns.SIZE,
        // the most vanilla way to query the size of the file is by OpenableColumns.SIZE
        // but some content providers return null or does not provide the size
        selection = null, selectionArgs = null, block = { cursor, index -> cursor.getLong(index) },
    ) ?: run {
        // fallback to get file size from file path or input stream
        this.getFileSizeForFile(uri, fileType)
    }

    private suspend fun getFilePathForDocument(uri: Uri?, fileType: FileType): String? {
        // Starting from an empty id means a failed lookup splits into one part and returns null
        // below.
        var documentId: String? = ""
        try {
            documentId = DocumentsContract.getDocumentId(uri)
        } catch (e: IllegalArgumentException) {
            // not a valid document uri, keep the empty id
        }
        // splits the document id into its type and id
        val documentIdParts: List<String> = documentId!!.split(":")
        // getting documentIdParts size < 2 has no point to proceed, return null, except for a
        // downloads document, whose id may be a plain number
        if (documentIdParts.size < 2 && !(isDownloadsDocument(uri) && documentId.isNotEmpty())) return null
        // For example, "primary:DCIM/a.jpg" gives type "primary" and id "DCIM/a.jpg"; only the
        // first two parts are used.
        val idType = documentIdParts[0]
        val id = documentIdParts.getOrElse(1) { "" }
        return when {
            // if a document uri is external storage, get path directly
            isExternalStorageDocument(uri) -> {
                return getFilePathForExternalDocument(idType, id)
            }

            // if a document uri is download, query the downloads provider with the document id
            isDownloadsDocument(uri) -> {
                // The full document id is passed, not the split id, so the "raw:/" prefix can
                // still be seen.
                return getFilePathForDownloadDocument(documentId, fileType)
            }

            // if a document uri is media, query the media content provider for the file id
            isMediaDocument(uri) -> {
                return getFilePathForMediaDocument(idType, id, fileType)
            }

            // gets path for any other content document
            isContentScheme(uri) -> {
                queryFilePath(uri = uri, fileType = fileType)
            }

            else -> {
                // if not a content uri, return null
                null
            }
        }
    }

    private suspend fun getFileSizeForFile(uri: Uri, fileType: FileType): Long {
        // Try to get size from file path
        try {
            // Any exception here, or a path with no existing file, falls through to reading the
            // stream.
            val filePath = getFilePath(uri, fileType)
            val file = filePath?.let { File(it) }?.takeIf { it.exists() }
            if (file != null) {
                return file.length()
            }
        } catch (e: Exception) {
            // ignored, falls back to the stream below
        }
        // Fallback: read stream length
        return getFileSizeFromStream(uri)
    }

    /**
     * Reads the whole stream, so the cost grows with the file size; returns 0 when the stream
     * cannot be opened.
     */
    private suspend fun getFileSizeFromStream(uri: Uri): Long = withContext(MSDKDispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            var size = 0L
            val buffer = ByteArray(1024)
            var read: Int
            while (inputStream.read(buffer).also { read = it } != -1) {
                size += read
            }
            size
        } ?: 0L
    }


    /**
     * The authority comparison ignores case, and a null authority never matches.
     */
    private fun isExternalStorageDocument(uri: Uri?): Boolean = "com.android.externalstorage.documents".equals(
        uri?.authority, true,
    )

    /**
     * Only the primary volume is mapped, e.g. "primary" and "DCIM/a.jpg" give "<external storage
     * dir>/DCIM/a.jpg".
     */
    private fun getFilePathForExternalDocument(type: String, id: String): String? = when {
        "primary".equals(type, true) -> {
            "${Environment.getExternalStorageDirectory()}/${id}"
        }

        else -> {
            // return null if unable to process the external document, consider this as an unexpected case
            null
        }
    }

    private fun isDownloadsDocument(uri: Uri?): Boolean = "com.android.providers.downloads.documents".equals(
        uri?.authority, true,
    )

    private suspend fun getFilePathForDownloadDocument(documentId: String, fileType: FileType): String? {
        when {
            // A raw id holds an absolute path, e.g. "raw:/storage/x.pdf" parses to the path
            // "/storage/x.pdf".
            documentId.startsWith("raw:/") -> {
                return Uri.parse(documentId).path
            }

            else -> {
                // prepares the possible available download uris and append documentId to it
                // then verify the appended uri to query the actual file path
                val contentUriPrefixesToTry = arrayOf(
                    "content://downloads/public_downloads",
                    "content://downloads/my_downloads",
                )
                for (index in contentUriPrefixesToTry.indices) {
                    val uri: Uri = ContentUris.withAppendedId(
                        // building the possible uri
                        // tries 1 by 1 to verify and get its real uri
                        Uri.parse(contentUriPrefixesToTry[index]), documentId.toLongOrElse(0L),
                    )
                    val path = queryFilePath(uri = uri, fileType = fileType)
                    // An empty path counts as a miss, so the next prefix is still tried.
                    if (!path.isNullOrEmpty()) {
                        // returns as soon as one of the uri returns a valid uri
                        return path
                    }
                }
                // the will reach here if the uri is not found for all the prefixes
                return null
            }
        }
    }

    private fun isMediaDocument(uri: Uri?): Boolean = "com.android.providers.media.documents".equals(
        uri?.authority, true,
    )

    private suspend fun getFilePathForMediaDocument(
        type: String,
        id: kotlin.String,
        fileType: FileType,
    ): String? {
        val uri: Uri? = when (type) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> {
                // An unknown media type yields a null uri, which makes queryFilePath return null.
                null
            }
        }
        // The id is bound as a selection argument, so only the row with that _id is matched.
        return queryFilePath(
            uri,
            fileType,
            selection = "_id=?",
            selectionArgs = arrayOf(id),
        )
    }

    private fun isContentScheme(uri: Uri?): Boolean = "content".equals(
        uri?.scheme, true,
    )

    private suspend fun queryInfo(
        uri: Uri,
        projection: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
    ): String? = this.queryInfo(
        uri = uri,
        projection = projection,
        selection = selection,
        selectionArgs = selectionArgs,
        block = { cursor, index -> cursor.getString(index) },
    )

    /**
     * Queries a single column and reads only the first row; the block sees that row and the column
     * index.
     */
    private suspend fun <R> queryInfo(
        uri: Uri,
        projection: String,
        selection: String?,
        selectionArgs: Array<String>?,
        block: (Cursor, Int) -> R,
    ): R? = withContext(MSDKDispatchers.IO) {
        // query the content provider to get some info from the uri, for prepares whatever info needed by
        // providing the columns names contained by MediaStore and passing its relative block
        // e.g file size, file name, file path,..
        val cursor: Cursor? = context.contentResolver.query(
            uri, arrayOf(projection), selection, selectionArgs, null,
        )
        return@withContext cursor?.use {
            // Returning here still closes the cursor, because use closes it when the lambda exits.
            if (!it.moveToFirst()) return@withContext null
            val index: Int = it.getColumnIndex(projection)
            // getColumnIndex returns -1 when the provider does not expose the column.
            if (index < 0) return@withContext null
            block(it, index)
        }
    }

    private suspend fun queryFileName(
        uri: Uri?,
        fileType: FileType = FileType.IMAGE,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
    ): String? {
        uri ?: return null
        // Any file type other than VIDEO reads the image column.
        val column = when (fileType) {
            FileType.VIDEO -> MediaStore.Video.Media.DISPLAY_NAME
            else -> MediaStore.Images.Media.DISPLAY_NAME
        }

        return queryInfo(
            uri, column,
            selection, selectionArgs,
        )
    }

    private suspend fun queryFilePath(
        uri: Uri?,
        fileType: FileType,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
    ): String? {
        uri ?: return null
        val column = when (fileType) {
            FileType.VIDEO -> MediaStore.Video.Media.DATA
            else -> MediaStore.Images.Media.DATA
        }

        return queryInfo(
            uri, column,
            selection, selectionArgs,
        )
    }
}
