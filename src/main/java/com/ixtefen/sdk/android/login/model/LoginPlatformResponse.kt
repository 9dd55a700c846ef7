/*
 * Gson model for a list of platform type ids, which defaults to empty.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

class LoginPlatformResponse {

    @SerializedName("platforms")
    var platforms: List<Int> = emptyList()
}
