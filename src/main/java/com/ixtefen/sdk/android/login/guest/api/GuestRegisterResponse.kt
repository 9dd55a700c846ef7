package com.ixtefen.sdk.android.login.guest.api

import com.google.gson.annotations.SerializedName

/**
 * The guest the server registered; the uid may come as a number, which Gson reads as text.
 */
class GuestRegisterResponse {
    @SerializedName("uid")
    val uid: String = ""
}
