/*
 * Runs one TikTok share. The subclass builds the media off the main thread, then a ShareRequest
 * carrying the client key, format and this package's entry activity is sent through ShareApi. The
 * result comes back later through TiktokShareManager, which must get the callback before sharing
 * and have its receiver set up before TikTok returns.
 */
package com.ixtefen.sdk.android.share.tiktok.handler

import android.app.Activity
import android.os.Bundle
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.tiktok.TikTokEntryActivity
import com.ixtefen.sdk.android.share.tiktok.TiktokShareManager
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareContent
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.tiktok.open.sdk.share.Format
import com.tiktok.open.sdk.share.ShareApi
import com.tiktok.open.sdk.share.ShareRequest
import com.tiktok.open.sdk.share.model.MediaContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal abstract class BaseTikTokShareHandler<T : TiktokShareContent>(
    private val activity: Activity
) : ShareContentHandler<T>(activity) {

    abstract suspend fun createSharingMediaObject(
        content: T
    ): Result<MediaContent>

    override fun share(content: T) {
        // Without a callback nothing could report the outcome, so the share is skipped.
        val callback = callback ?: return
        TiktokShareManager.callback = callback
        // Main.immediate runs the start of the block without re-dispatching when already on the
        // main thread.
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val createSharingMediaResult = withContext(MSDKDispatchers.IO) {
                createSharingMediaObject(content = content)
            }
            if (createSharingMediaResult is Result.Failure) {
                callback.onResult(createSharingMediaResult)
                return@launch
            }
            // Any Result other than Failure is treated as Success here.
            val mediaContent =
                (createSharingMediaResult as Result.Success<MediaContent>).data
            val request = ShareRequest(
                MetaDataProvider.getTiktokClientKey(),
                mediaContent,
                if (content.greenScreen) {
                    Format.GREEN_SCREEN
                } else {
                    Format.DEFAULT
                },
                activity.packageName,
                TikTokEntryActivity::class.qualifiedName!!,
            )
            val shareResult = ShareApi(activity)
                .share(request)

            TiktokShareManager.initReceiver(activity = activity)

            // ShareApi returned false, so the request was not handed to TikTok, and this is
            // reported as APP_NOT_INSTALLED.
            if (shareResult.not()) {
                callback.onResult(
                    Result.Failure(CommonError.APP_NOT_INSTALLED.withCauseMessage(null))
                )
            }
        }
    }

    /**
     * Registers the receiver again after the activity is recreated, since release on destroy
     * dropped the earlier one.
     */
    override fun onRestoreSavedInstanceState(savedInstanceState: Bundle?): ShareContent? {
        TiktokShareManager.initReceiver(activity = activity)
        return super.onRestoreSavedInstanceState(savedInstanceState)
    }
}
