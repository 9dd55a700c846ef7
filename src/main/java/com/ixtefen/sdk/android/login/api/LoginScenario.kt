package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier

/**
 * What a login is for; [value] is sent to the server as login_scenario.
 */
enum class LoginScenario(val value: String) {
    NORMAL("normal"),
    GUEST_SWAP("guest_swap"),
    APP_PLATFORM_BIND("app_platform_bind"),
    ACCOUNT_SWAP("account_swap");

    companion object {
        /**
         * Params that carry no scenario log in normally.
         */
        fun from(loginParams: LoginParams?): LoginScenario =
            (loginParams as? LoginScenarioCarrier)?.loginScenario ?: NORMAL
    }
}
