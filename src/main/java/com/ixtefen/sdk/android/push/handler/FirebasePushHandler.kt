/*
 * Subscribes and unsubscribes topics through FirebaseMessaging and reports how each Task ends to
 * the callback. deliverTo maps success to Result.SUCCESS, a failure to UNKNOWN_ERROR with the
 * exception's message, and a cancellation to USER_CANCELLED; a Task signals only one of these.
 */
package com.ixtefen.sdk.android.push.handler

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.push.model.PushConfig

/**
 * Topics through Firebase Cloud Messaging.
 */
internal class FirebasePushHandler : PushHandler {
    override val supportedPlatform: PushConfig.Platform
        get() = PushConfig.Platform.FIREBASE

    override fun subscribeTopic(topic: String, callback: Callback<String>) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).deliverTo(callback)
    }

    override fun unsubscribeTopic(topic: String, callback: Callback<String>) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).deliverTo(callback)
    }

    /**
     * The listeners are added without an executor, so the callback runs on the main thread.
     */
    private fun Task<Void>.deliverTo(callback: Callback<String>) {
        addOnSuccessListener {
            callback.onResult(Result.SUCCESS)
        }.addOnFailureListener {
            callback.onResult(Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage(it.message)))
        }.addOnCanceledListener {
            callback.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
        }
    }
}
