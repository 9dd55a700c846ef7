package com.ixtefen.sdk.android.share.model

/**
 * Each image content type defines its own rule for having nothing to share.
 */
interface ShareImageContent : ShareContent {
    fun isInvalid(): Boolean
}
