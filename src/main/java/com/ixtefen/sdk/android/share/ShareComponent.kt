/*
 * Base class for a platform's share support: a subclass builds the content handler for a platform
 * type and may also offer a friends handler.
 */
package com.ixtefen.sdk.android.share

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.component.BasePlatformComponent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.ShareContent

abstract class ShareComponent : BasePlatformComponent() {

    abstract fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): ShareContentHandler<*>?

    open fun buildShareToFriendsHandler(activity: Activity): ShareToFriendsHandler? {
        // A component that does not override this offers no friends handler.
        return null
    }

}
