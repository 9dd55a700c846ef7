/*
 * Contract for a push platform's topic subscribe and unsubscribe, each of which answers through a
 * callback. unsupportedOperation answers a callback with UNSUPPORTED_OPERATION.
 */
package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.push.model.PushConfig

/**
 * Topic operations of one push platform.
 */
internal interface PushHandler {
    val supportedPlatform: PushConfig.Platform

    fun subscribeTopic(topic: String, callback: Callback<String>)

    fun unsubscribeTopic(topic: String, callback: Callback<String>)
}

internal fun unsupportedOperation(callback: Callback<String>) =
    callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION))
