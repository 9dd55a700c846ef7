package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.push.model.MessageNotification

/**
 * Receives every push message and every local notification when it fires.
 */
fun interface PushMessageHandler {
    fun onMessageReceived(msg: MessageNotification)
}
