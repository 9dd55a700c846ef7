/*
 * Reads and writes a text file directly on disk, running both suspend operations on the IO
 * dispatcher. Exceptions are caught: a missing or unreadable file reads as "", and a failed write
 * returns false.
 */
package com.ixtefen.sdk.android.security

import com.ixtefen.sdk.android.executor.MSDKDispatchers
import java.io.File
import kotlinx.coroutines.withContext

/**
 * A plain, unencrypted [TextFile].
 */
class NormalTextFile(private val file: File) : TextFile {

    override fun exists(): Boolean = file.exists()

    override fun delete(): Boolean = file.delete()

    override suspend fun readTextAsync(): String = withContext(MSDKDispatchers.IO) {
        try {
            if (file.exists()) file.readText() else ""
        } catch (e: Exception) {
            ""
        }
    }

    override suspend fun writeTextAsync(text: String, overwrite: Boolean): Boolean = withContext(MSDKDispatchers.IO) {
        try {
            // Creates any missing parent directories so that a first write to a new path does not
            // fail.
            file.parentFile?.mkdirs()
            if (overwrite) file.writeText(text) else file.appendText(text)
            true
        } catch (e: Exception) {
            false
        }
    }
}
