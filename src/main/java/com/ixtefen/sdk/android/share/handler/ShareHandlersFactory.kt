/*
 * Finds a share handler for a platform type by asking each registered ShareComponent in turn and
 * keeping the first non-null handler one builds. One method returns a handler for specific
 * content, the other a share-to-friends handler. Both return null when no component builds one.
 */
package com.ixtefen.sdk.android.share.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.model.ShareContent

object ShareHandlersFactory {

    @Suppress("UNCHECKED_CAST")
    fun <T : ShareContent> getShareContentHandler(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
        platformType: Int,
        content: T
    ): ShareContentHandler<T>? {
        val handler = PlatformComponentManager.getComponents(
            platformType,
            ShareComponent::class
        )
            .firstNotNullOfOrNull {
                it.buildShareContentHandler(platformType, content, activity, activityResultCaller)
            }
        // A null result or one that is not a ShareContentHandler gives null; otherwise the cast to
        // ShareContentHandler<T> is unchecked and trusts that the component built a handler for T.
        return if (handler is ShareContentHandler<*>) {
            handler as ShareContentHandler<T>?
        } else {
            return null
        }
    }

    fun getShareToFriendsHandler(
        activity: Activity,
        platformType: Int
    ): ShareToFriendsHandler? {
        return PlatformComponentManager.getComponents<ShareComponent>(
            platformType,
            ShareComponent::class
        ).firstNotNullOfOrNull { it.buildShareToFriendsHandler(activity) }
    }
}
