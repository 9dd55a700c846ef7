package com.ixtefen.sdk.android.datadome

import co.datadome.sdk.DataDomeSDKListener

/**
 * Passes the DataDome SDK's callbacks on to an [OnDataDomeListener].
 */
internal class DataDomeListener(private val listener: OnDataDomeListener) : DataDomeSDKListener() {
    override fun onError(errorCode: Int, errorMessage: String?) {
        listener.onError(errorCode, errorMessage)
    }

    override fun onCaptchaCancelled() {
        listener.onCaptchaCancelled()
    }
}
