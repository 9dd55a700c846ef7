package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.LoginScenario

/**
 * Login params that log in for another purpose than the normal login (binding, swap).
 */
interface LoginScenarioCarrier {
    val loginScenario: LoginScenario
}
