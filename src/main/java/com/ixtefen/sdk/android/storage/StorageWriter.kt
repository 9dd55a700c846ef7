package com.ixtefen.sdk.android.storage

interface StorageWriter {

    /**
     * Stores every entry of [map]; returns whether it succeeded.
     */
    fun write(map: Map<String, String>): Boolean

    fun write(key: String, value: String): Boolean = write(mapOf(key to value))
}
