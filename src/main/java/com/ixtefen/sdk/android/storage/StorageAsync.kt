package com.ixtefen.sdk.android.storage

import com.ixtefen.sdk.android.Callback

/**
 * A storage whose reads and writes finish later, through a callback.
 */
interface StorageAsync : StorageAsyncReader, StorageDeleter {

    /**
     * Stores every entry of [map]; [callback] gets the outcome.
     */
    fun write(map: Map<String, String>, callback: Callback<String>)

    fun write(key: String, value: String, callback: Callback<String>) = write(mapOf(key to value), callback)
}
