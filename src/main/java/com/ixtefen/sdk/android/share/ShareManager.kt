/*
 * Starts shares from one activity: platform type -2 builds its handler directly through
 * ShareHandlersFactory, and every other type goes through ShareProxyActivity. Game messages and
 * invites look up a friends handler for the platform type. When no handler is found, the callback
 * gets a Result.Failure carrying UNSUPPORTED_OPERATION instead of an exception being thrown.
 */
package com.ixtefen.sdk.android.share

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.UnSupportedActivityResultCaller
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.handler.ShareHandlersFactory
import com.ixtefen.sdk.android.share.model.GameRequestParams
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity

class ShareManager(private val activity: Activity) {

    /**
     * The TikTok platform type is -2.
     */
    fun share(platformType: Int, content: ShareContent, callback: Callback<String>) {
        // TikTok sharing is handled directly instead of through the proxy activity
        if (platformType == -2) {
            shareToTiktok(content, callback)
            return
        }

        ShareProxyActivity.share(activity, platformType, content, callback)
    }

    private fun shareToTiktok(
        content: ShareContent,
        callback: Callback<String>
    ) {
        // This path launches no activity, so the handler receives an
        // UnSupportedActivityResultCaller as its result caller.
        val handler = ShareHandlersFactory.getShareContentHandler(
            activity,
            UnSupportedActivityResultCaller(),
            -2,
            content
        )

        if (handler == null) {
            val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Share Handler not found")
            callback.onResult(Result.Failure(error))
            return
        }

        // The callback is set before share so the handler has somewhere to report the result.
        handler.callback = callback
        handler.share(content)
    }

    fun shareGameMessageToFriends(
        platformType: Int,
        gameRequestParams: GameRequestParams,
        friendUidList: List<String>,
        callback: Callback<String>
    ) {
        val handler = ShareHandlersFactory.getShareToFriendsHandler(activity, platformType)
        if (handler != null) {
            handler.shareGameMessageToFriends(gameRequestParams, friendUidList, callback)
        } else {
            // Unlike the direct share path, no cause message is attached.
            val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)
            callback.onResult(Result.Failure(error))
        }
    }

    fun inviteFriends(
        platformType: Int,
        gameRequestParams: GameRequestParams,
        callback: Callback<String>
    ) {
        val handler = ShareHandlersFactory.getShareToFriendsHandler(activity, platformType)
        if (handler != null) {
            handler.inviteFriends(gameRequestParams, callback)
        } else {
            val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)
            callback.onResult(Result.Failure(error))
        }
    }

}
