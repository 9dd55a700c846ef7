/*
 * Base for handlers that share one kind of ShareContent from an activity; when the activity is a
 * ShareContentOwner, it supplies both the content and the default result callback.
 */
package com.ixtefen.sdk.android.share.handler

import android.app.Activity
import android.os.Bundle
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.model.ShareContent

abstract class ShareContentHandler<in T : ShareContent>(activity: Activity) {

    /**
     * Null when the activity is not a ShareContentOwner, so content and the initial callback are
     * null too.
     */
    private val owner: ShareContentOwner? = activity as? ShareContentOwner
    protected val content: ShareContent?
        get() = owner?.content

    /**
     * Starts as the owner but can be replaced before sharing.
     */
    var callback: Callback<String>? = owner

    abstract fun share(content: T)

    /**
     * Called when the owner is recreated; gives back the owner's content.
     */
    open fun onRestoreSavedInstanceState(savedInstanceState: Bundle?): ShareContent? = content

}
