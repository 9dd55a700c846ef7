package com.ixtefen.sdk.android.share.model

/**
 * Each video content type defines its own rule for having nothing to share.
 */
interface ShareVideoContent : ShareContent {
    fun isInvalid(): Boolean
}
