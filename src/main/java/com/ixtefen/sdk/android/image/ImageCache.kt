/*
 * Suspending key-to-Bitmap cache contract: lookup, store, and removal returning a Boolean.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap

internal interface ImageCache {
    suspend fun get(key: String): Bitmap?
    suspend fun put(key: String, bitmap: Bitmap)
    suspend fun remove(key: String): Boolean
}
