/*
 * Holds the single pending TikTok share callback and reports its outcome once, from whichever
 * signal arrives first: the response parsed by the entry activity, or a broadcast TikTok sends
 * when the user stays in TikTok. The base handler stores the callback. initReceiver then registers
 * the broadcast receiver and a destroy hook on the sharing activity. Every outcome path ends in
 * release, which clears the callback and unregisters both, so a later signal finds no callback and
 * reports nothing.
 */
package com.ixtefen.sdk.android.share.tiktok

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.registerReceiverCompat
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.tiktok.open.sdk.share.ShareResponse

internal object TiktokShareManager {

    /**
     * Destroy hook on the sharing activity. It is set together with receiver and cleared together
     * with it in release.
     */
    @Volatile
    private var observer: ActivityLifecycleCompat.ActivityLifecycleRegister? = null

    @Volatile
    private var receiver: TiktokBroadcastReceiver? = null

    @Volatile
    var callback: Callback<String>? = null

    private fun callbackFailure(error: MSDKError) {
        callback?.onResult(Result.Failure(error.withCauseMessage(null)))
        release()
    }

    private fun callbackSuccess() {
        callback?.onResult(Result.SUCCESS)
        release()
    }

    private fun onReceiveTikTokBroadcast(isSuccess: Boolean) {
        if (isSuccess) {
            callbackSuccess()
        } else {
            callbackFailure(CommonError.UNSUPPORTED_OPERATION)
        }
    }

    fun initReceiver(activity: Activity) {
        // This guard means repeated calls, such as from share and from state restore, register
        // only one receiver until release nulls it.
        if (receiver == null) {
            receiver = TiktokBroadcastReceiver.register(
                activity = activity
            )
            observer = activity.whenDestroy {
                release()
            }
        }
    }

    private class TiktokBroadcastReceiver(
        val activity: Activity
    ) : BroadcastReceiver() {
        companion object {
            // Sent by TikTok when the user stays in the TikTok app after sharing
            private const val ACTION_STAY_IN_TT = "com.aweme.opensdk.action.stay.in.dy"
            fun register(activity: Activity): TiktokBroadcastReceiver {
                val filter = IntentFilter().apply {
                    addAction(ACTION_STAY_IN_TT)
                }
                return TiktokBroadcastReceiver(activity)
                    .also {
                        activity.registerReceiverCompat(
                            it,
                            filter,
                            true,
                        )
                    }
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            // The filter holds only the stay action, so a delivered broadcast reports success.
            onReceiveTikTokBroadcast(
                isSuccess = intent.action == ACTION_STAY_IN_TT
            )
        }

        fun unregister() {
            activity.unregisterReceiver(this)
        }
    }

    private fun release() {
        callback = null
        receiver?.unregister()
        receiver = null
        observer?.unregister()
        observer = null
    }

    /**
     * A null response and a non-success response both fail with INVALID_PARAMETERS. For a
     * non-success response, the cause carries TikTok's error code and message.
     */
    fun handleTiktokShareResponse(resp: ShareResponse?) {
        when {
            resp == null ->
                callbackFailure(
                    CommonError.INVALID_PARAMETERS.withCauseMessage("Tiktok returns empty result")
                )

            resp.isSuccess ->
                callbackSuccess()

            else ->
                callbackFailure(
                    CommonError.INVALID_PARAMETERS.withCauseMessage("platformErrorCode: ${resp.errorCode}, platformErrorMsg: ${resp.errorMsg}")
                )
        }
    }
}
