package com.ixtefen.sdk.android.share.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.model.GameRequestParams

/**
 * Sends game requests to friends on a platform that supports them.
 */
interface ShareToFriendsHandler {

    fun shareGameMessageToFriends(
        gameRequestParams: GameRequestParams,
        friendUidList: List<String>,
        callback: Callback<String>
    )

    fun inviteFriends(gameRequestParams: GameRequestParams, callback: Callback<String>)
}
