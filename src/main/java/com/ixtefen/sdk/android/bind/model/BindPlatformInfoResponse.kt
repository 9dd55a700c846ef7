/*
 * Gson-mapped response holding bound accounts, available platform type integers, and a nullable
 * error string.
 */
package com.ixtefen.sdk.android.bind.model

import com.google.gson.annotations.SerializedName

data class BindPlatformInfoResponse (
    @SerializedName("bounded_accounts")
    val boundedAccounts: List<BoundedAccount>,
    @SerializedName("available_platforms")
    val availablePlatforms: List<Int>,
    @SerializedName("error")
    val error: String?
)
