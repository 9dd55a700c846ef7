/*
 * Gives ApiHost the test, dev and production OAuth hosts, and a lambda that reads the override
 * from MSDK.configs.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.ApiHost
import com.ixtefen.sdk.android.model.ApiProductionHost

/**
 * The host of the OAuth APIs and sign-in pages; MSDKConfigs.overrideOAuthHost takes precedence.
 */
class OAuthApiHost : ApiHost(
    testHost = TEST_HOST,
    devHost = DEV_HOST,
    productionHost = ApiProductionHost(PRODUCTION_HOST),
    overrideHost = { MSDK.configs.overrideOAuthHost }
) {
    // These are bare host names, with no scheme or path.
    companion object {
        private const val TEST_HOST = "test-oauth.sdk.test"
        private const val DEV_HOST = "dev-oauth.sdk.test"
        private const val PRODUCTION_HOST = "oauth.sdk.test"
    }
}
