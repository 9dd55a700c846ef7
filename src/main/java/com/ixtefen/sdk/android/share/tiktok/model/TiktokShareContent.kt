package com.ixtefen.sdk.android.share.tiktok.model

import com.ixtefen.sdk.android.share.model.ShareContent

/**
 * Extend the [ShareContent] interface to include a flag for
 * whether the sharing will happen in greenscreen.
 *
 */
sealed class TiktokShareContent(open val greenScreen: Boolean) : ShareContent {

    /**
     * Yields the first element only when greenScreen is set and the array is non-empty. Otherwise
     * it yields null.
     */
    protected fun <T> getGreenScreenContent(contents: Array<out T>) =
        contents.takeIf { greenScreen && it.isNotEmpty() }?.get(0)

}
