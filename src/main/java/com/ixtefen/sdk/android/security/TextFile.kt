package com.ixtefen.sdk.android.security

/**
 * A text file read and written off the main thread.
 */
interface TextFile {
    fun exists(): Boolean

    fun delete(): Boolean

    /**
     * The whole content, or "" when the file can't be read.
     */
    suspend fun readTextAsync(): String

    /**
     * Replaces the content with [text], or appends [text] when [overwrite] is false. Returns
     * whether it succeeded.
     */
    suspend fun writeTextAsync(text: String, overwrite: Boolean = true): Boolean
}
