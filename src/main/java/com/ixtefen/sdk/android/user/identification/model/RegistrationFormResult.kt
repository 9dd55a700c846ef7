package com.ixtefen.sdk.android.user.identification.model

/**
 * Represents the result of the registration form step.
 */
class RegistrationFormResult(
    val gameRequirement: GameRequirement,
    val hasUserSkipped: Boolean,
    val hasUserIdentified: Boolean,
    val wasFormDisplayed: Boolean
)
