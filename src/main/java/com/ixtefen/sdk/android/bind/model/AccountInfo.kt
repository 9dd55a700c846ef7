package com.ixtefen.sdk.android.bind.model

import com.google.gson.annotations.SerializedName

/**
 * The profile of a bound account, as the server describes it.
 */
class AccountInfo(
    @SerializedName("nickname")
    val nickname: String?,
    @SerializedName("avatar")
    val avatar: String?,
)
