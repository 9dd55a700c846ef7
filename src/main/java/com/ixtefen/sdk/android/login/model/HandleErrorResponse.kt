package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.login.api.TokenErrorTypeAdapter

/**
 * A response whose error string ends the login session when it says the token is invalid.
 */
open class HandleErrorResponse : LegacyResultCodeResponse {
    @SerializedName("error")
    @JsonAdapter(TokenErrorTypeAdapter::class)
    override val error: String? = null

    override fun toString(): String = "error: $error"
}
