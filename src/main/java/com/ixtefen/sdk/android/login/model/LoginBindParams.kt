/*
 * Parcelable login parameters that add a login scenario to the platform type.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.LoginScenario
import kotlinx.parcelize.Parcelize

@Parcelize
data class LoginBindParams(
    override val platformType: Int,
    override val loginScenario: LoginScenario,
) : LoginParams(platformType), LoginScenarioCarrier
