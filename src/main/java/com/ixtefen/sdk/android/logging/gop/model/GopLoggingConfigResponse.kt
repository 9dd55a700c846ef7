package com.ixtefen.sdk.android.logging.gop.model

import com.google.gson.annotations.SerializedName

/**
 * The server's log requirements: status 1 means logs are to be uploaded.
 */
class GopLoggingConfigResponse {
    @SerializedName("status")
    var status: Int = 0

    @SerializedName("reason")
    var reason: String? = null
}
