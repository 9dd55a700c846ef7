/*
 * Gson shape for retrieving tokens: a list of recall token entries and an error string, both empty
 * by default.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse
import com.google.gson.annotations.SerializedName

internal class RetrieveTokenResponse {
    @SerializedName("tokens")
    var tokens: List<RecallTokenResponse> = emptyList()

    @SerializedName("error")
    var error: String = ""
}
