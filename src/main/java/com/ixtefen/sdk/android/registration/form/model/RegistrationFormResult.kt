package com.ixtefen.sdk.android.registration.form.model

import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirement

/**
 * Result represent the entire registration form flow.
 *
 * @param gameRequirement the mandatory form input items required by the game during registration.
 * @param hasUserSkipped true if the player skipped the registration.
 * @param hasUserIdentified true if the player submitted registration or previously registered.
 * */
class RegistrationFormResult(
    val gameRequirement: BaseGameRequirement,
    val hasUserSkipped: Boolean,
    val hasUserIdentified: Boolean
)
