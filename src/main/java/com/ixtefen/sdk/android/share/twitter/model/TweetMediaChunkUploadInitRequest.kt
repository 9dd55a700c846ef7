package com.ixtefen.sdk.android.share.twitter.model

import com.google.gson.annotations.SerializedName

/**
 * INIT command of a chunked media upload: announces the type and size of the video.
 */
class TweetMediaChunkUploadInitRequest(
    @SerializedName("media_type")
    val mimeType: String,
    @SerializedName("total_bytes")
    val totalBytes: Long
) {
    @SerializedName("command")
    val command: String = "INIT"

    @SerializedName("media_category")
    val mediaCategory: String = "tweet_video"
}
