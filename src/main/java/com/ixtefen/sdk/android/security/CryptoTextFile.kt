/*
 * Stores text in a file encrypted with Jetpack Security's EncryptedFile, kept beside the given
 * source file under a name with a "_crypto" suffix. Reads and writes run on the IO dispatcher
 * under a per-instance mutex, and before either one a plain source file is moved into the
 * encrypted file once and then deleted. An encrypted output opens only on a file that does not
 * exist yet, so appending first copies the current content to a temporary encrypted file, then
 * replays its lines into a fresh output ahead of the caller's text. Failures are swallowed and
 * show up as null, an empty string or false.
 */
package com.ixtefen.sdk.android.security

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val FILE_NAME_SUFFIX = "_crypto"

/**
 * Matches the suffix anywhere in the name, so "log_crypto.txt" and "my_crypto_notes.txt" both
 * count.
 */
fun File.isCrypto(): Boolean {
    return name.contains(FILE_NAME_SUFFIX)
}

/**
 * Depends only on the platform version, not on the receiver file.
 */
fun File.isCryptoAvailable(): Boolean {
    return BuildEnv.Version.isAndroid6orAbove()
}

class CryptoTextFile(
    private val sourceFile: File
) : TextFile {
    /**
     * "data.json" maps to "data_crypto.json", while a name with no extension such as "data" maps
     * to "data_crypto." with a trailing dot.
     */
    private val actualFile: File =
        if (sourceFile.isCrypto()) {
            sourceFile
        } else {
            File(
                sourceFile.parent,
                "${sourceFile.nameWithoutExtension}$FILE_NAME_SUFFIX.${sourceFile.extension}"
            )
        }

    /**
     * Fetched or created in the Android Keystore on first use, so no key work happens until an
     * encrypted file is first built.
     */
    private val masterKeyAlias: String by lazy {
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    }

    /**
     * Serializes the reads and writes of this instance only; another instance on the same path has
     * its own lock.
     */
    private val locker = Mutex()

    // Moves the content of a plain source file into the encrypted file once
    private suspend fun migrateIfNeeded(targetFile: EncryptedFile) {
        try {
            if (sourceFile.isCrypto()) return
            if (!sourceFile.exists()) return
            // An existing encrypted file wins, and the plain file is left untouched.
            if(this.exists()) return

            val bufferedReader = FileInputStream(sourceFile).bufferedReader()
            val isSuccess = bufferedReader.use {
                val bufferedWriter = targetFile.openFileOutput().bufferedWriter()
                it.copyTo(bufferedWriter)
            }
            // After a failed copy the partial encrypted file is removed so the next call tries
            // again.
            if (isSuccess) {
                sourceFile.delete()
            } else {
                actualFile.delete()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * AES256_GCM_HKDF_4KB encrypts the content as a stream of 4 KB segments.
     */
    private fun buildEncryptedFile(file: File): EncryptedFile {
        return EncryptedFile.Builder(
            file,
            MSDK.getApplication(),
            masterKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
    }

    override fun exists(): Boolean {
        return actualFile.exists()
    }

    override fun delete(): Boolean {
        return actualFile.delete()
    }

    suspend fun bufferedReader(): BufferedReader? {
        try {
            // Returns null only when neither the encrypted nor the plain file exists; the caller
            // closes the reader.
            if (!exists() && !sourceFile.exists()) return null
            val encryptedFile = buildEncryptedFile(actualFile)
            migrateIfNeeded(encryptedFile)
            return encryptedFile.openFileInput().bufferedReader()
        } catch (e: Exception) {
        }
        return null
    }

    override suspend fun readTextAsync(): String {
        return withContext(MSDKDispatchers.IO) {
            // Missing files and read errors both come back as "".
            locker.withLock {
                bufferedReader()?.use {
                    try {
                        it.readText()
                    } catch (e: Exception) {
                        null
                    }
                }
            } ?: ""
        }
    }

    private suspend fun bufferedWriter(overwrite: Boolean): BufferedWriter? {
        actualFile.let { actualFile ->
            val parent = actualFile.parentFile
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    return null
                }
            }

            return try {
                if (overwrite) {
                    // Overwrite drops both files, so plain content that was never migrated is
                    // discarded rather than moved.
                    sourceFile.delete()
                    delete()
                    val encryptedFile = buildEncryptedFile(actualFile)
                    return encryptedFile.openFileOutput().bufferedWriter()
                }

                val encryptedFile = buildEncryptedFile(actualFile)
                migrateIfNeeded(encryptedFile)

                if (!actualFile.exists()) {
                    return encryptedFile.openFileOutput().bufferedWriter()
                } else {
                    // Keep existing content: move it aside, then replay it into the new writer
                    val tempFile = File(actualFile.parent, "${actualFile.nameWithoutExtension}_copy")
                    // This renameTo decrypts into tempFile and deletes the original, which frees
                    // actualFile for a new output.
                    if (renameTo(actualFile, tempFile)) {
                        val bufferedWriter = BufferedWriter(
                            encryptedFile.openFileOutput().writer()
                        )
                        val bufferedReader = BufferedReader(
                            buildEncryptedFile(tempFile).openFileInput().reader()
                        )

                        // Each replayed line gets newLine(), so existing "a\nb" followed by an
                        // appended "c" ends as "a\nb\nc".
                        bufferedReader.forEachLine {
                            bufferedWriter.write(it)
                            bufferedWriter.newLine()
                        }
                        tempFile.delete()
                        return bufferedWriter
                    } else {
                        // If can not rename , must be delete temp before return null
                        tempFile.delete()
                        return null
                    }
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    override suspend fun writeTextAsync(text: String, overwrite: Boolean): Boolean {
        return withContext(MSDKDispatchers.IO) {
            locker.withLock {
                try {
                    // use closes and flushes the writer; the result is true only when a writer was
                    // obtained and the write and close succeeded.
                    bufferedWriter(overwrite)?.use {
                        it.write(text)
                        true
                    }
                } catch (e: Throwable) {
                    null
                } ?: false
            }
        }
    }

    private suspend fun renameTo(sourceFile: File, targetFile: File): Boolean {
        val copied = copyTo(sourceFile, targetFile)
        // A failed copy keeps the source, so no content is lost.
        if (!copied) return false
        try {
            // A failed delete is ignored and the rename still reports success.
            sourceFile.delete()
        } catch (e: Exception) {
        }
        return copied
    }

    private suspend fun copyTo(sourceFile: File, targetFile: File): Boolean {
        try {
            if (!sourceFile.exists()) return false
            // Deleted first because EncryptedFile refuses to open an output on an existing file.
            targetFile.delete()

            val sourceEncryptedFile = buildEncryptedFile(sourceFile)
            val targetEncryptedFile = buildEncryptedFile(targetFile)

            return copyTo(sourceEncryptedFile, targetEncryptedFile)
        } catch (e: Exception) {
        }
        return false
    }

    private suspend fun copyTo(sourceFile: EncryptedFile, targetFile: EncryptedFile): Boolean {
        return try {
            val source = BufferedReader(sourceFile.openFileInput().reader())
            val target = BufferedWriter(targetFile.openFileOutput().writer())
            source.copyTo(target)
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun BufferedReader.copyTo(bufferedWriter: BufferedWriter): Boolean {
        return withContext(MSDKDispatchers.IO) {
            try {
                // Only the writer is closed here, and each copied line is followed by a line
                // separator.
                bufferedWriter.use {
                    this@copyTo.forEachLine { line ->
                        bufferedWriter.write(line)
                        bufferedWriter.newLine()
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
