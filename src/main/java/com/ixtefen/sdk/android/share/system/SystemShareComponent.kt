/*
 * Maps share content to the handler that sends it through the system chooser, and declares SYSTEM
 * as the only supported platform type.
 */
package com.ixtefen.sdk.android.share.system

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.SystemShareTextContent

class SystemShareComponent : ShareComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.SYSTEM)

    override fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): ShareContentHandler<*>? {
        // The handler is picked by content type alone, and platformType is not consulted. Text,
        // image and video content each get their own handler. Any other content yields null, so
        // this component does not share it.
        return when (content) {
            is SystemShareTextContent -> {
                SystemTextContentHandler(activity, activityResultCaller)
            }

            is ShareImageContent -> {
                SystemImageContentHandler(activity, activityResultCaller)
            }

            is ShareVideoContent -> {
                SystemVideoContentHandler(activity, activityResultCaller)
            }

            else -> null
        }
    }
}
