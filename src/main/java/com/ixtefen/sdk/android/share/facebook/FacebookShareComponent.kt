/*
 * Offers Facebook as a share platform and picks the handler for content sent to it: only
 * FacebookShareImageContent gets a handler, and any other content gets null.
 */
package com.ixtefen.sdk.android.share.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.facebook.handler.FacebookImageContentHandler
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent

class FacebookShareComponent : ShareComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.FACEBOOK)

    override fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): ShareContentHandler<*>? {
        // Each call builds a new handler whose construction registers an activity result launcher
        // on activityResultCaller, so this must run while that caller still accepts registrations.
        return when (content) {
            is FacebookShareImageContent -> FacebookImageContentHandler(activity, activityResultCaller)
            else -> null
        }
    }
}
