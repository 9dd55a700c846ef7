package com.ixtefen.sdk.android.storage

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result

interface StorageAsyncReader {

    /**
     * Asynchronously loads all keys and values, providing results through a callback.
     * @param callback The callback to be invoked with the result.
     */
    fun read(callback: Callback<Map<String, String>>)

    /**
     * Asynchronously loads the value for a given key, providing results through a callback.
     * If the key is not found, it returns result as of empty string.
     *
     * @param key The key for which to retrieve the value.
     * @param callback The callback to be invoked with the result.
     */
    fun read(key: String, callback: Callback<String>) = read {
        // Each call loads the full map. Failures pass through unchanged, and a missing key becomes
        // "", so it cannot be told apart from an empty value.
        callback.onResult(
            when (it) {
                is Result.Success -> Result.Success(it.data[key] ?: "")
                is Result.Failure -> it
            }
        )
    }
}
