// Plays the TikTok app's part for the TikTok OpenSDK stand-in (com.tiktok.open.sdk.share.ShareApi):
// it receives the share request the SDK starts, and answers it as TikTok does, by starting the
// result activity the request names.
package com.ixtefen.stubs.tiktok

import android.content.Context
import android.content.Intent
import com.tiktok.open.sdk.share.ShareApi

object TikTokApp {

    @Volatile
    private var request: Intent? = null

    @Volatile
    private var context: Context? = null

    /**
     * The share request TikTok holds, null when it holds none.
     */
    @JvmStatic
    fun request(): Intent? = request

    /**
     * TikTok is started with [intent]; it holds the request until it answers.
     */
    @JvmStatic
    fun receive(context: Context, intent: Intent) {
        this.context = context.applicationContext
        request = intent
    }

    /**
     * Answers the request TikTok holds: error code 0 for a posted share, any other code for a
     * failure.
     */
    @JvmStatic
    fun reply(errorCode: Int, errorMsg: String?) {
        val held = request ?: throw IllegalStateException("TikTok holds no share request")
        request = null
        val answer = Intent()
            .setClassName(
                held.getStringExtra(ShareApi.EXTRA_CALLER_PACKAGE)!!,
                held.getStringExtra(ShareApi.EXTRA_RESULT_ACTIVITY)!!
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(ShareApi.EXTRA_ERROR_CODE, errorCode)
            .putExtra(ShareApi.EXTRA_ERROR_MSG, errorMsg)
        context!!.startActivity(answer)
    }
}
