/*
 * Success payload for the registration page, pairing the game's requirement with the user's
 * verification info under the JSON keys game_requirement and user_requirement.
 */
package com.ixtefen.sdk.android.registration.form.jsInterface.model

import com.ixtefen.sdk.android.user.identification.model.BaseGameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.BaseUserVerificationInfoResponse
import com.google.gson.annotations.SerializedName

internal class RegistrationRequirement(
    @SerializedName("game_requirement")
    var gameRequirement: BaseGameRequirementResponse,
    @SerializedName("user_requirement")
    var userVerificationInfo: BaseUserVerificationInfoResponse
)
