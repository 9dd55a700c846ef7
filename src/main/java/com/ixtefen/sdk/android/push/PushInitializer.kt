/*
 * Ties push token handling to login and logout through the EventBus. App Startup runs create after
 * MSDKInitializer, as declared in dependencies, and create registers this object as an observer.
 * On LOGIN it asks PushHandlerManager to register the token when BeePost is the platform. On
 * LOGOUT it blanks the stored last token. Every event, known or not, returns CONTINUE so other
 * observers still receive it.
 */
package com.ixtefen.sdk.android.push

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events

internal class PushInitializer : Initializer<Unit>, EventBus.Observer {
    override fun create(context: Context) {
        EventBus.register(this)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            MSDKInitializer::class.java
        )

    override fun onEvent(event: Int): EventBus.EventResult {
        return when (event) {
            Events.LOGIN -> {
                registerToken()
                EventBus.EventResult.CONTINUE
            }

            Events.LOGOUT -> {
                clearTokenRegistrationRecord()
                EventBus.EventResult.CONTINUE
            }

            else -> EventBus.EventResult.CONTINUE
        }
    }


    // Only the BeePost handler registers the token here
    private fun registerToken() {
        PushHandlerManager.registerTokenIfUsingBeePost()
    }

    private fun clearTokenRegistrationRecord() {
        // A fresh PushDataStorage opens preferences by the same name expression as
        // PushHandlerManager.storage, so BeePostPushHandler sees the cleared token.
        PushDataStorage().lastRegisteredToken = ""
    }
}
