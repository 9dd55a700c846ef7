/*
 * Gson-mapped base for the game requirement response. It turns the JSON fields into a public
 * GameRequirement and, combined with a user verification response, into a RegistrationFormResult.
 * Fields missing from the JSON keep their defaults: false, zero or an empty list.
 */
package com.ixtefen.sdk.android.user.identification.model

import com.google.gson.annotations.SerializedName

internal open class BaseGameRequirementResponse {
    @SerializedName("is_form_required")
    var isRequired: Boolean = false

    @SerializedName("game_min_age")
    var gameMinimumAge: Int = 0

    @SerializedName("gov_min_age")
    var govMinimumAge: Int = 0

    @SerializedName("is_skippable")
    var isSkippable: Boolean = false

    @SerializedName("verify_order")
    var verifyOrder: List<String> = emptyList()

    fun buildRequirement(): GameRequirement {
        return GameRequirement(
            isRequired = isRequired,
            gameMinimumAge = gameMinimumAge,
            govMinimumAge = govMinimumAge,
            isSkippable = isSkippable,
            verifyOrder = verifyOrder
        )
    }

    /**
     * Copies the skip and identify flags from the user response, while wasFormDisplayed comes from
     * the caller rather than from either response.
     */
    fun buildResult(
        response: UserVerificationInfoResponse,
        wasFormDisplayed: Boolean
    ): RegistrationFormResult {
        return RegistrationFormResult(
            gameRequirement = buildRequirement(),
            hasUserSkipped = response.hasSkipped,
            hasUserIdentified = response.hasIdentified,
            wasFormDisplayed = wasFormDisplayed,
        )
    }
}
