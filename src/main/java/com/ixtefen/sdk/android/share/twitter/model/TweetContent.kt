package com.ixtefen.sdk.android.share.twitter.model

import com.google.gson.annotations.SerializedName

/**
 * Body of a tweet post: {"text": ..., "media": {"media_ids": [...]}}. Without a media id the
 * media object is left out.
 */
class TweetContent(
    @SerializedName("text")
    val text: String,
    mediaId: String?
) {
    @SerializedName("media")
    val media: TweetMedia? = mediaId?.let { TweetMedia(listOf(it)) }

    class TweetMedia(
        @SerializedName("media_ids")
        val mediaIds: List<String>
    )
}
