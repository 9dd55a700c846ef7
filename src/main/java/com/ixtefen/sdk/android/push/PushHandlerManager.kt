/*
 * Routes push operations to a platform-specific PushHandler chosen from the platform stored in
 * PushDataStorage. One handler is cached and rebuilt when the stored platform changes, so topic
 * calls follow the latest setPushConfig. The object also holds the app's message handler, with a
 * default fallback. It keeps a single token observer, which gets the token from FirebaseMessaging
 * when set and again from onNewTokenArrive. onNewTokenArrive also passes each new token on to
 * BeePost registration.
 */
package com.ixtefen.sdk.android.push

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.push.handler.BeePostPushHandler
import com.ixtefen.sdk.android.push.handler.DefaultPushMessageHandler
import com.ixtefen.sdk.android.push.handler.FirebasePushHandler
import com.ixtefen.sdk.android.push.handler.PushHandler
import com.ixtefen.sdk.android.push.handler.PushMessageHandler
import com.ixtefen.sdk.android.push.model.PushConfig
import com.google.firebase.messaging.FirebaseMessaging

object PushHandlerManager {
    val storage = PushDataStorage()

    /**
     * The JvmName gives Java callers currentPushMessageHandler() for the nullable getter. Without
     * it, the getter would clash with getPushMessageHandler() below, which never returns null.
     */
    var pushMessageHandler: PushMessageHandler? = null
        @JvmName("currentPushMessageHandler") get
        private set
    fun setPushMessageHandler(pushMessageHandler: PushMessageHandler?) {
        this.pushMessageHandler = pushMessageHandler
    }

    private var pushHandler: PushHandler? = null
    /**
     * The platform is read from preferences on every call. For example, if a FirebasePushHandler
     * is cached and the stored platform is now BEEPOST, takeIf yields null, and a new
     * BeePostPushHandler(storage) replaces the cache.
     */
    private fun getHandler(): PushHandler {
        val platform = storage.platform
        return pushHandler?.takeIf { it.supportedPlatform == platform } ?: when (platform) {
            PushConfig.Platform.FIREBASE -> {
                FirebasePushHandler()
            }
            PushConfig.Platform.BEEPOST -> {
                BeePostPushHandler(storage)
            }
        }.also {
            pushHandler = it
        }
    }

    /**
     * When no handler is set, a new default is created on each call and not stored.
     */
    fun getPushMessageHandler(): PushMessageHandler = pushMessageHandler ?: DefaultPushMessageHandler()

    /**
     * The safe cast gives null for a FirebasePushHandler, so the call then does nothing.
     */
    fun registerTokenIfUsingBeePost(token: String? = null) {
        (getHandler() as? BeePostPushHandler)?.registerToken(token)
    }

    /**
     * The observer is told first, then the token goes to BeePost registration.
     */
    fun onNewTokenArrive(token: String) {
        tokenObserver?.onResult(Result.Success(token))
        registerTokenIfUsingBeePost(token)
    }

    fun subscribeTopic(topic: String, callback: Callback<String>) =
        getHandler().subscribeTopic(topic, callback)

    fun unsubscribeTopic(topic: String, callback: Callback<String>) =
        getHandler().unsubscribeTopic(topic, callback)

    private var tokenObserver: Callback<String>? = null
    /**
     * This replaces any earlier observer. The observer receives the current token right away
     * through getRegistrationToken, and later tokens through onNewTokenArrive.
     */
    fun setTokenObserver(tokenObserver: Callback<String>) {
        this.tokenObserver = tokenObserver
        getRegistrationToken(tokenObserver)
    }

    /**
     * The token always comes from FirebaseMessaging, whatever platform is stored. The Task ends in
     * success, failure or cancellation, so one of the three listeners reports. Failure maps to
     * UNKNOWN_ERROR with the exception message, and cancellation maps to USER_CANCELLED.
     */
    fun getRegistrationToken(callback: Callback<String>) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener {
                callback.onResult(Result.Success(it))
            }
            .addOnFailureListener {
                callback.onResult(
                    Result.Failure(
                        CommonError.UNKNOWN_ERROR.withCauseMessage(
                            it.message
                        )
                    )
                )
            }
            .addOnCanceledListener {
                callback.onResult(
                    Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null))
                )
            }
    }
}
