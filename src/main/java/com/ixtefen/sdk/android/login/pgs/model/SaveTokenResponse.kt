package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.model.LegacyResponseCode
import com.google.gson.annotations.SerializedName

internal class SaveTokenResponse {

    @LegacyResponseCode
    @SerializedName("result")
    var resultCode: Int = -1000

    @SerializedName("error")
    var error: String = ""
}
