package com.ixtefen.sdk.android.bind.model

import com.google.gson.annotations.SerializedName

/**
 * An account of another platform bound to the logged-in user.
 */
class BoundedAccount(
    @SerializedName("platform")
    val platformType: Int,
    @SerializedName("create_time")
    val createTime: Long,
    @SerializedName("uid")
    val uid: String,
    @SerializedName("account_info")
    val accountInfo: AccountInfo?,
)
