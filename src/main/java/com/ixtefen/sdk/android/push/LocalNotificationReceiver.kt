/*
 * Receives broadcasts from pending intents that carry a MessageNotification serialized as JSON,
 * and turns the payload back into the object to deliver it. createPendingIntent builds a broadcast
 * PendingIntent aimed at this receiver and stores the JSON under KEY_DATA. onReceive reads that
 * same extra and parses it with the same Gson instance. It then marks the notification id as
 * consumed in LocalNotificationManager and passes the message to the current push message handler.
 */
package com.ixtefen.sdk.android.push

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.exts.toMutable
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.push.model.MessageNotification

internal class LocalNotificationReceiver : BroadcastReceiver() {

    companion object {
        private const val KEY_DATA = "DATA"

        /**
         * The request code is info.id, so notifications with different ids get distinct
         * PendingIntents even though their component is the same.
         */
        fun createPendingIntent(info: MessageNotification): PendingIntent {
            val context: Context = MSDK.getApplication()
            return PendingIntent.getBroadcast(
                context,
                info.id,
                Intent(context, LocalNotificationReceiver::class.java).apply {
                    putExtra(KEY_DATA, GsonFactory.gson.toJsonOrEmpty(info))
                },
                PendingIntentFlag.CANCEL_CURRENT.toMutable()
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val data = intent.getStringExtra(KEY_DATA)
        // Without the extra, the broadcast is ignored and nothing is logged.
        if (data != null) {
            Logger.d("Notification received, data: $data")
            val gson = GsonFactory.gson
            // Malformed or empty payloads are ignored
            val info: MessageNotification? = if (data.isNotEmpty()) {
                // Any parse exception turns into a null info, so a bad payload ends here instead
                // of crashing the receiver.
                try {
                    gson.fromJson(data, MessageNotification::class.java)
                } catch (e: Exception) {
                    null
                }
            } else null
            if (info != null) {
                // The id is consumed before dispatch. If no custom handler was set,
                // getPushMessageHandler supplies a new DefaultPushMessageHandler.
                LocalNotificationManager.consumeNotification(info.id)
                PushHandlerManager.getPushMessageHandler().onMessageReceived(info)
            }
        }
    }
}
