/*
 * Gson shape for a token-save reply: a legacy result code defaulting to
 * LegacyResponseCode.DEFAULT, and an error string.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.model.LegacyResponseCode
import com.google.gson.annotations.SerializedName

internal class SaveTokenResponse {

    @LegacyResponseCode
    @SerializedName("result")
    var resultCode: Int = LegacyResponseCode.DEFAULT

    @SerializedName("error")
    var error: String = ""
}
