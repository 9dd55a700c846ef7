// Plays the TikTok app's part for the TikTok OpenSDK stand-in (com.tiktok.open.sdk.share.ShareApi):
// given the share request the SDK started, it builds the intent with which TikTok answers, sent
// to the result activity the request names.
package com.ixtefen.stubs.tiktok

import android.content.Intent
import com.tiktok.open.sdk.share.ShareApi

object TikTokApp {

    /**
     * True when [intent] is a share request for a TikTok app.
     */
    @JvmStatic
    fun isShareRequest(intent: Intent?): Boolean =
        intent?.`package` in ShareApi.TIKTOK_PACKAGES && intent?.hasExtra(ShareApi.EXTRA_RESULT_ACTIVITY) == true

    /**
     * The answer to [request]: error code 0 for a posted share, any other code for a failure.
     */
    @JvmStatic
    @JvmOverloads
    fun answer(request: Intent, errorCode: Int = 0, errorMsg: String? = null): Intent {
        val callerPackage = request.getStringExtra(ShareApi.EXTRA_CALLER_PACKAGE)!!
        val resultActivity = request.getStringExtra(ShareApi.EXTRA_RESULT_ACTIVITY)!!
        return Intent()
            .setClassName(callerPackage, resultActivity)
            .putExtra(ShareApi.EXTRA_ERROR_CODE, errorCode)
            .putExtra(ShareApi.EXTRA_ERROR_MSG, errorMsg)
    }

    /**
     * The broadcast TikTok sends when the user stays in TikTok after sharing.
     */
    @JvmStatic
    fun stayInTikTok(): Intent = Intent("com.aweme.opensdk.action.stay.in.dy")
}
