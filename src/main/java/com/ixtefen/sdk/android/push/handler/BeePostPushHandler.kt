/*
 * Registers the current push token with the server at most once per distinct token value, using
 * PushDataStorage to remember the last token that succeeded. registerToken works in the background
 * under a mutex and fetches the token from PushHandlerManager if none is given. It hex-encodes the
 * token as UTF-8 and sends it with the active login's openId through PushApi. Topic subscription
 * is not supported.
 */
package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.push.PushDataStorage
import com.ixtefen.sdk.android.push.PushHandlerManager
import com.ixtefen.sdk.android.push.api.PushApi
import com.ixtefen.sdk.android.push.model.PushConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class BeePostPushHandler(private val storage: PushDataStorage) : PushHandler {
    override val supportedPlatform: PushConfig.Platform
        get() = PushConfig.Platform.BEEPOST
    private val mutex = Mutex()

    fun registerToken(token: String? = null) {
        GlobalScope.launch(MSDKDispatchers.IO) {
            // Serializing calls stops two launches for the same token from both passing the
            // last-token check before either stores it.
            mutex.withLock {
                val curToken = token ?: obtainToken()
                val lastToken = storage.lastRegisteredToken
                if (curToken.isNotEmpty() && curToken != lastToken) {
                    // A String argument resolves to the private suspend overload. Storage is
                    // updated only on Success with data true, so a failed call is retried on the
                    // next call.
                    if ((registerToken(curToken) as? Result.Success)?.data == true) {
                        storage.lastRegisteredToken = curToken
                    }
                }
            }
        }
    }

    private suspend fun obtainToken(): String = suspendCancellableCoroutine {
        PushHandlerManager.getRegistrationToken(object : Callback<String> {
            override fun onResult(result: Result<String>) {
                if (result is Result.Success<String>) {
                    // The isActive check and the caught exception keep a repeated callback from
                    // crashing.
                    if (it.isActive) {
                        try {
                            it.resume(result.data)
                        } catch (e: IllegalStateException) {
                            // Ignored: the continuation was already resumed
                        }
                    }
                } else {
                    // A failed lookup cancels the launched coroutine; withLock still releases the
                    // mutex.
                    it.cancel()
                }
            }
        })
    }

    private fun toHexString(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        val builder = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking maps negative bytes to 0..255, and padding keeps two digits per byte, so "é"
            // (UTF-8 C3 A9) becomes "c3a9".
            val unsignedByte = b.toInt() and 0xff
            val byteHex = Integer.toHexString(unsignedByte)
            if (byteHex.length == 1) {
                builder.append("0")
            }
            builder.append(byteHex)
        }
        return builder.toString()
    }

    private suspend fun registerToken(token: String): Result<*> {
        val apiRet =
            obtainActiveToken().let { if (it is Result.Success) PushApi.registerToken(toHexString(token), it.data.openId.orEmpty()) else it }
        Logger.i("registerToken api: " + (apiRet is Result.Success))
        return apiRet
    }

    override fun subscribeTopic(topic: String, callback: Callback<String>) {
        unsupportedOperation(callback)
    }

    override fun unsubscribeTopic(topic: String, callback: Callback<String>) {
        unsupportedOperation(callback)
    }
}
