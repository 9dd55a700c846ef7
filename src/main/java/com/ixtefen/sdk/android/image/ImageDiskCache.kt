/*
 * Stores bitmaps as files in a disk LRU cache capped at 50,000,000 bytes, one value per key,
 * running all cache work on the IO dispatcher. A put encodes the bitmap, writes it through an
 * editor, commits and flushes. A get reads the stored bytes back into a bitmap.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toBytes
import com.ixtefen.sdk.android.log.Logger
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import kotlinx.coroutines.withContext

internal class ImageDiskCache(
  cacheDir: File
) : ImageCache {

  constructor(
    cacheDirName: String = "cache_images"
  ) : this(File(MSDK.application.getMSDKCacheDir(), cacheDirName))

  private val maxDiskCacheSize: Long = 50_000_000L
  private val diskCacheVersion: Int = 1
  private val diskLruCache = DiskLruCache.open(
    cacheDir, diskCacheVersion, 1, maxDiskCacheSize
  )

  init {
    if (!cacheDir.exists()) {
      val created = cacheDir.mkdirs()
      if (!created) {
        Logger.w("can't make dirs in ${cacheDir.absolutePath}", false)
      }
    }
  }

  override suspend fun put(key: String, bitmap: Bitmap): Unit = withContext(MSDKDispatchers.IO) {
    // A null editor means another edit of this key is open, so the put silently does nothing.
    diskLruCache.edit(key)?.let {
      val bytes = bitmap.toBytes()
      if (bytes == null) {
        // Aborting releases the editor; otherwise the key would stay locked for later edits.
        it.abort()
        return@withContext
      }
      // any failure while writing or committing discards the edit
      try {
        it.newOutputStream(0).use { os ->
          os.write(bytes)
        }
        it.commit()
        diskLruCache.flush()
      } catch (e: Exception) {
        it.abort()
      }
    }
  }

  override suspend fun get(key: String): Bitmap? = withContext(MSDKDispatchers.IO) {
    // The value count is 1, so index 0 is the only stream, and use closes the snapshot.
    diskLruCache.get(key)?.use { snapshot ->
      snapshot.getInputStream(0)!!.use { stream ->
        stream.readBytes().toBitmap()
      }
    }
  }

  /**
   * Any exception from the cache is reported as false, the same as a missing entry.
   */
  override suspend fun remove(key: String): Boolean =
    try {
      withContext(MSDKDispatchers.IO) {
        diskLruCache.remove(key)
      }
    } catch (e: Exception) {
      false
    }
}
