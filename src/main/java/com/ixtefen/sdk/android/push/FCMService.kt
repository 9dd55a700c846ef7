/*
 * Passes Firebase Cloud Messaging events into the SDK: new tokens go to PushHandlerManager, and
 * incoming messages become a MessageNotification for the registered handler.
 */
package com.ixtefen.sdk.android.push

import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase FCM service which is used to process push notifications.
 */
class FCMService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushHandlerManager.onNewTokenArrive(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages with this data key return before logging, so they never reach the handler.
        if (remoteMessage.data.containsKey("af-uinstall-tracking")) {
            return
        }
        val notification = remoteMessage.notification
        Logger.i("received FCM message$remoteMessage")
        // A data-only message has no notification part, so title and message become empty strings;
        // with no handler set, nothing is delivered.
        PushHandlerManager.pushMessageHandler?.onMessageReceived(
            MessageNotification.Builder()
                .setTitle(notification?.title ?: "")
                .setMessage(notification?.body ?: "")
                .build()
        )
    }
}
