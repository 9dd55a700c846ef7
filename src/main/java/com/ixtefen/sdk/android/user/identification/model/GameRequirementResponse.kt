/*
 * Adds two more Gson-mapped fields to the base game requirement response, defaulting to false and
 * empty.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal class GameRequirementResponse : BaseGameRequirementResponse() {
    @SerializedName("google_switch")
    var googleSwitch: Boolean = false

    @SerializedName("web_url")
    var webUrl: String = ""
}
