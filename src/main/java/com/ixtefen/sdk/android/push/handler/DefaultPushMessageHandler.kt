/*
 * Turns a MessageNotification into a system notification. The message is dropped on Android 13 and
 * up when the notification permission is missing, and whenever no NotificationManager is
 * available. Otherwise the channel is created and icons are picked from PushDataStorage.config. A
 * tap intent for the app's launch activity is attached when one exists. The message id serves as
 * both the notification id and the PendingIntent request code, so a message with the same id
 * replaces the earlier notification.
 */
package com.ixtefen.sdk.android.push.handler

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.notificationManager
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toDrawable
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.permission.PermissionUtils
import com.ixtefen.sdk.android.push.PushDataStorage
import com.ixtefen.sdk.android.push.model.MessageNotification

/**
 * Used while the game has set no handler: posts each message as a system notification that opens
 * the app, with the icons of the push config.
 */
internal class DefaultPushMessageHandler : PushMessageHandler {

    override fun onMessageReceived(msg: MessageNotification) {
        val app = MSDK.application
        if (BuildEnv.Version.isAndroid13orAbove() &&
            !PermissionUtils.checkPermissionGranted(app, Manifest.permission.POST_NOTIFICATIONS)
        ) {
            Logger.w("No notification permission, message ${msg.id} is not shown")
            return
        }
        val manager = app.notificationManager ?: return
        // Notification channels exist from Android 8 on, and creating one again with an existing
        // id does not add a duplicate.
        if (BuildEnv.Version.isAndroid8orAbove()) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val config = PushDataStorage.config
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setContentTitle(msg.title)
            .setContentText(msg.message)
            .setAutoCancel(true)
        val smallLogo = config.smallLogo
        // A small icon resource wins. Otherwise the image is turned into a bitmap, and if that
        // yields nothing the app's own icon is used, so every path sets a small icon.
        when {
            smallLogo != null && smallLogo.imageRes != 0 -> builder.setSmallIcon(smallLogo.imageRes)
            else -> smallLogo.toDrawable()?.toBitmap()
                ?.let { builder.setSmallIcon(IconCompat.createWithBitmap(it)) }
                ?: builder.setSmallIcon(app.applicationInfo.icon)
        }
        config.largeLogo.toDrawable()?.toBitmap()?.let { builder.setLargeIcon(it) }
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
            builder.setContentIntent(
                PendingIntent.getActivity(app, msg.id, it, PendingIntent.FLAG_IMMUTABLE)
            )
        }
        manager.notify(msg.id, builder.build())
    }

    private companion object {
        const val CHANNEL_ID = "msdk_push"
        const val CHANNEL_NAME = "Notifications"
    }
}
