package com.ixtefen.sdk.android.storage

interface StorageDeleter {

    /**
     * Removes the entries of [keys].
     */
    fun delete(vararg keys: String)

    /**
     * Removes everything stored.
     */
    fun clear()
}
