/*
 * Logs out of LINE with a client built from the application and the LINE channel id when the
 * handler is created.
 */
package com.ixtefen.sdk.android.login.line

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.linecorp.linesdk.api.LineApiClientBuilder
import kotlinx.coroutines.withContext

class LineUnAuthHandler : LoginUnAuthHandler {
    private val lineApiClient = LineApiClientBuilder(MSDK.application, MetaDataProvider.lineChannelId).build()

    override suspend fun unAuthorize(): Boolean {
        return withContext(MSDKDispatchers.IO) {
            // The logout call runs on the IO dispatcher, and any response that is not a success
            // yields false.
            lineApiClient.logout().isSuccess
        }
    }
}
