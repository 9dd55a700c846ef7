/*
 * Caches bitmaps per URI and target size in a memory tier and a disk tier, with keys built by
 * CacheKeyGenerator. Lookups try memory, then disk, then decode the URI through UriUtils. getOrPut
 * writes decoded network images to both tiers and other URIs to memory only.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import android.webkit.URLUtil
import com.ixtefen.sdk.android.utils.UriUtils

object ImageCacheManager {

    private val memoryCache = ImageMemoryCache()
    private val diskCache = ImageDiskCache()


    private fun generateKey(uri: Uri, targetSize: Size?): String {
        return CacheKeyGenerator.generateKey(uri, targetSize)
    }

    private suspend fun putIntoCache(key: String, bitmap: Bitmap) {
        memoryCache.put(key, bitmap)
        diskCache.put(key, bitmap)
    }

    suspend fun put(uri: Uri, targetSize: Size?, bitmap: Bitmap) {
        val key = generateKey(uri, targetSize)
        putIntoCache(key, bitmap)
    }

    private suspend fun getFromCache(key: String): Bitmap? {
        // A disk hit is copied into memory so the next lookup for this key skips the disk.
        return memoryCache.get(key) ?: diskCache.get(key)?.also {
            memoryCache.put(key, it)
        }
    }

    private suspend fun get(key: String, uri: Uri, targetSize: Size?): Bitmap? {
        // A bitmap decoded here is not cached; only getOrPut stores it afterwards.
        return getFromCache(key) ?: UriUtils.imageUriToBitmap(uri, targetSize)
    }

    suspend fun get(uri: Uri, targetSize: Size?): Bitmap? {
        val key = generateKey(uri, targetSize)
        return get(key, uri, targetSize)
    }

    suspend fun getOrPut(uri: Uri, targetSize: Size?): Bitmap? {
        val key = generateKey(uri, targetSize)
        val bitmap = get(key, uri, targetSize) ?: return null
        // Only network URLs are written to disk; local URIs stay in memory.
        if (URLUtil.isNetworkUrl(uri.toString())) {
            putIntoCache(key, bitmap)
        } else {
            memoryCache.put(key, bitmap)
        }
        return bitmap
    }

    suspend fun remove(uri: Uri, targetSize: Size?): Boolean {
        val key = generateKey(uri, targetSize)
        val isRemovedFromMemory = memoryCache.remove(key)
        // The disk entry is removed even when no memory entry existed.
        val isRemovedFromDisk = diskCache.remove(key)
        // True if either tier held the key.
        return isRemovedFromMemory || isRemovedFromDisk
    }

}
