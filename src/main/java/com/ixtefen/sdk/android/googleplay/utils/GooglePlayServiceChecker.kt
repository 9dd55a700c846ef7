/*
 * Checks whether Google Play services are available to MSDK.application and returns
 * Result.SUCCESS, or an UNSUPPORTED_OPERATION failure carrying a cause message.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingErrorBlocking
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

internal object GooglePlayServiceChecker {
    fun getServiceState(): Result<String> {
        // A thrown error, or any result that is not a Success<Boolean>, falls back to false and so
        // counts as unavailable.
        val isAvailable = (runCatchingErrorBlocking {
            ConnectionResult(
                GoogleApiAvailability
                    .getInstance()
                    .isGooglePlayServicesAvailable(MSDK.application)
            ).isSuccess
        } as? Result.Success<Boolean>)?.data ?: false
        return if (isAvailable) {
            Result.SUCCESS
        } else {
            Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Google Play Service is unavailable"))
        }
    }
}
