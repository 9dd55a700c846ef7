package com.ixtefen.sdk.android.datadome

/**
 * Hears when DataDome blocks a request: an error, or a challenge the user cancelled.
 */
interface OnDataDomeListener {
    fun onError(errorCode: Int, errorMessage: String?)

    fun onCaptchaCancelled()
}
