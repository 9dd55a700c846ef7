/*
 * Formats hashtags and builds ACTION_SEND intents for plain text, an image or a video.
 */
package com.ixtefen.sdk.android.share.utils

import android.content.Intent
import android.net.Uri

object ShareUtils {

    /**
     * "tag" and "#tag" both give "#tag"; a blank hashtag gives "".
     */
    fun formatHashtag(hashtag: String): String {
        // Only one leading "#" is removed after trimming, so " ##x " gives "##x".
        val tag = hashtag.trim().removePrefix("#")
        return if (tag.isBlank()) "" else "#$tag"
    }

    /**
     * The text goes in EXTRA_TEXT, while the image and video intents below carry a URI in
     * EXTRA_STREAM instead.
     */
    fun obtainIntentForTextSharing(text: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }

    fun obtainIntentForImageSharing(uri: Uri): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
        }

    fun obtainIntentForVideoSharing(uri: Uri): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "video/*"
            putExtra(Intent.EXTRA_STREAM, uri)
        }
}
