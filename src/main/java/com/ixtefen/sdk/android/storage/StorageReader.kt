package com.ixtefen.sdk.android.storage

interface StorageReader {

    /**
     * Loads all keys and values.
     */
    fun read(): Map<String, String>

    /**
     * Loads the value of [key], or "" when it is not stored.
     */
    fun read(key: String): String = read()[key] ?: ""
}
