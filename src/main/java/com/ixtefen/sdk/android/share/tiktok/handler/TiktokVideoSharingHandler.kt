/*
 * Builds the TikTok MediaContent for a video share. The content's flag picks either the
 * green-screen or the normal video URI lookup from TiktokShareUtils. A successful list of URIs is
 * copied into an ArrayList and wrapped as a VIDEO MediaContent, and a lookup failure is passed on
 * unchanged. Any thrown exception becomes an INVALID_PARAMETERS failure.
 */
package com.ixtefen.sdk.android.share.tiktok.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareVideoContent
import com.ixtefen.sdk.android.share.tiktok.utils.TiktokShareUtils
import com.tiktok.open.sdk.share.MediaType
import com.tiktok.open.sdk.share.model.MediaContent
import java.util.ArrayList

/**
 *
 * This is a [BaseTikTokShareHandler] that is responsible to
 * share video with Tiktok app
 *
 */
internal class TiktokVideoSharingHandler(activity: Activity) :
    BaseTikTokShareHandler<TiktokShareVideoContent>(activity) {

    override suspend fun createSharingMediaObject(content: TiktokShareVideoContent): Result<MediaContent> =
        try {
            // The run block yields a single Result from either branch, so both lookups feed the
            // same success or failure match below.
            when (val result = run {
                if (content.greenScreen) {
                    TiktokShareUtils.getGreenScreenVideoUri(content)
                } else {
                    TiktokShareUtils.getVideoUri(content)
                }
            }) {
                is Result.Success -> Result.Success(
                    MediaContent(MediaType.VIDEO, ArrayList(result.data))
                )
                is Result.Failure -> result
            }
        } catch (e: Exception) {
            // Exceptions thrown by either lookup are caught here rather than escaping the suspend
            // call, and the exception is handed to withCause on the returned error.
            Result.Failure(CommonError.INVALID_PARAMETERS.withCause(e))
        }

}
