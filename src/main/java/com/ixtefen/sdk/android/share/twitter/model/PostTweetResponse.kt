/*
 * Maps the JSON answer to posting a tweet, read through Gson.
 */
package com.ixtefen.sdk.android.share.twitter.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to a tweet post: {"data": {"id": ..., "text": ...}}.
 */
class PostTweetResponse(
    @SerializedName("data")
    val data: Data? = null
) {
    /**
     * Null when the answer has no data object or the data has no id.
     */
    val id: String?
        get() = data?.id

    class Data(
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("text")
        val text: String? = null
    )
}
