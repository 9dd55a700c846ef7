package com.ixtefen.sdk.android.executor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Coroutine dispatchers used by the SDK.
 */
object MSDKDispatchers {
    /**
     * For blocking work: network, disk, decoding.
     */
    @JvmStatic
    val IO: CoroutineDispatcher = Dispatchers.IO
}
