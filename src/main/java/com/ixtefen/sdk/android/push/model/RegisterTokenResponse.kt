package com.ixtefen.sdk.android.push.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of the push backend's device registration; code 0 means registered.
 */
internal class RegisterTokenResponse {
    @SerializedName("code")
    var code: Int = -1

    @SerializedName("msg")
    var message: String? = null
}
