package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.MSDK

/**
 * The hosts of the common backend. MSDKConfigs.overrideHost, when set, wins over all of them.
 */
class CommonApiHost : ApiHost(
    testHost = TEST_HOST,
    devHost = DEV_HOST,
    productionHost = ApiProductionHost(PRODUCTION_HOST, PRODUCTION_BACKUP_HOST),
    overrideHost = { MSDK.configs.overrideHost }
) {
    companion object {
        private const val PRODUCTION_HOST = "api.sdk.test"
        private const val PRODUCTION_BACKUP_HOST = "api-backup.sdk.test"
        private const val TEST_HOST = "test-api.sdk.test"
        private const val DEV_HOST = "dev-api.sdk.test"
    }
}
