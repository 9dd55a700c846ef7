package com.ixtefen.sdk.android.push

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.push.handler.PushMessageHandler
import com.ixtefen.sdk.android.push.model.PushConfig
import kotlin.jvm.JvmStatic

object PushManager {
    /**
     * Stores the push config and its platform. If a callback is given, it becomes the token observer
     * and receives the current registration token as well as later new tokens.
     */
    @JvmStatic
    @JvmOverloads
    fun setPushConfig(config: PushConfig, callback: Callback<String>? = null) {
        // The config is stored first so the platform getter's default matches it. The platform is
        // then written explicitly, overriding any earlier stored value.
        PushDataStorage.config = config
        PushHandlerManager.storage.platform = config.platform
        // Without a callback, any existing token observer stays in place.
        callback?.let(PushHandlerManager::setTokenObserver)
    }

    @JvmStatic
    fun setPushMessageHandler(handler: PushMessageHandler) =
        PushHandlerManager.setPushMessageHandler(handler)

    @JvmStatic
    fun subscribeTopic(topic: String, callback: Callback<String>) =
        PushHandlerManager.subscribeTopic(topic, callback)

    @JvmStatic
    fun unsubscribeTopic(topic: String, callback: Callback<String>) =
        PushHandlerManager.unsubscribeTopic(topic, callback)

    @JvmStatic
    fun getRegistrationToken(callback: Callback<String>) =
        PushHandlerManager.getRegistrationToken(callback)
}
