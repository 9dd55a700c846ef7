package com.ixtefen.sdk.android.share.twitter.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to the INIT, FINALIZE and STATUS commands of a chunked media upload. processingInfo is
 * absent when the media needs no processing.
 */
class TweetVideoMedia(
    @SerializedName("media_id")
    val mediaId: Long = 0L,
    @SerializedName("media_id_string")
    val mediaIdString: String = "",
    @SerializedName("processing_info")
    val processingInfo: ProcessingInfo? = null
) {

    /**
     * state is one of "pending", "in_progress", "succeeded" or "failed".
     */
    class ProcessingInfo(
        @SerializedName("state")
        val state: String? = null,
        @SerializedName("check_after_secs")
        val checkAfterSecs: Long? = null,
        @SerializedName("error")
        val error: ProcessingError? = null
    )

    class ProcessingError(
        @SerializedName("code")
        val code: Int? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("message")
        val message: String? = null
    )
}
