/*
 * Gives content a cached file path, visible only inside the module and null until assigned.
 */
package com.ixtefen.sdk.android.share.model

abstract class CacheableShareContent {
    internal var cachedFilePath: String? = null
}
