package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.datadome.OnDataDomeListener
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Ends the guest request running in [scope] when DataDome blocks it; runCatchingError turns the
 * cancellation into a Failure with the MSDKError given as its cause.
 */
internal class GuestDataDomeListener(private val scope: CoroutineScope) : OnDataDomeListener {
    override fun onError(errorCode: Int, errorMessage: String?) {
        val error = LoginError.GUEST_LOGIN_FAILED.withCauseMessage(errorMessage)
        scope.cancel(CancellationException(errorMessage).apply { initCause(error) })
    }

    override fun onCaptchaCancelled() {
        val error = CommonError.USER_CANCELLED
        scope.cancel(CancellationException(error.message).apply { initCause(error) })
    }
}
