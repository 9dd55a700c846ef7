/*
 * Maps each file category to a MIME type, using wildcard subtypes for images and videos.
 */
package com.ixtefen.sdk.android.model

enum class FileType {
    DEFAULT,
    IMAGE,
    VIDEO;

    fun toMimeType() = when(this) {
        DEFAULT -> "text/plain"
        IMAGE -> "image/*"
        VIDEO -> "video/*"
    }
}
