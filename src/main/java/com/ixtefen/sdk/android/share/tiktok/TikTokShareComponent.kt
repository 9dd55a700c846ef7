/*
 * Plugs TikTok sharing into the share framework by declaring the platform type it serves and
 * choosing a handler for each content type. The framework calls buildShareContentHandler with the
 * content. Video and image content each get their matching TikTok handler, built on the given
 * activity.
 */
package com.ixtefen.sdk.android.share.tiktok

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.tiktok.handler.TiktokImageSharingHandler
import com.ixtefen.sdk.android.share.tiktok.handler.TiktokVideoSharingHandler
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareImageContent
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareVideoContent

class TikTokShareComponent : ShareComponent() {

    // TikTok platform type
    override val supportPlatformTypes: IntArray = intArrayOf(-2)

    override fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): ShareContentHandler<*>? {
        // Any other content type returns null, so this component builds no handler for it.
        return when (content) {
            is TiktokShareVideoContent -> TiktokVideoSharingHandler(activity)
            is TiktokShareImageContent -> TiktokImageSharingHandler(activity)
            else -> null
        }
    }
}
