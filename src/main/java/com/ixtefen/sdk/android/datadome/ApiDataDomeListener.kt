package com.ixtefen.sdk.android.datadome

import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Ends the request running in [scope] when DataDome blocks it; runCatchingError turns the
 * cancellation into a Failure with the MSDKError given as its cause.
 */
class ApiDataDomeListener(private val scope: CoroutineScope) : OnDataDomeListener {
    override fun onError(errorCode: Int, errorMessage: String?) {
        val error = CommonError.NETWORK_EXCEPTION.withCauseMessage(errorMessage)
        scope.cancel(CancellationException(errorMessage).apply { initCause(error) })
    }

    override fun onCaptchaCancelled() {
        val error = CommonError.USER_CANCELLED
        scope.cancel(CancellationException(error.message).apply { initCause(error) })
    }
}
