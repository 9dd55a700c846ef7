package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Keeps recently used bitmaps in memory, up to an eighth of the app's heap, evicting the least
 * recently used first.
 */
internal class ImageMemoryCache : ImageCache {

    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    override suspend fun get(key: String): Bitmap? = cache.get(key)

    override suspend fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    override suspend fun remove(key: String): Boolean = cache.remove(key) != null
}
