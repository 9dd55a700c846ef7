/*
 * Builds TikTok image media by taking green-screen or plain image URIs from TiktokShareUtils,
 * according to the content's flag, and wrapping them as IMAGE MediaContent.
 */
package com.ixtefen.sdk.android.share.tiktok.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareImageContent
import com.ixtefen.sdk.android.share.tiktok.utils.TiktokShareUtils
import com.tiktok.open.sdk.share.MediaType
import com.tiktok.open.sdk.share.model.MediaContent

internal class TiktokImageSharingHandler(
    activity: Activity
) : BaseTikTokShareHandler<TiktokShareImageContent>(activity) {

    override suspend fun createSharingMediaObject(content: TiktokShareImageContent): Result<MediaContent> {
        try {
            val result = when (content.greenScreen) {
                true -> TiktokShareUtils.getGreenScreenImageUri(content)
                false -> TiktokShareUtils.getImageUri(content)
            }
            // A Failure from the utility is passed on unchanged, while a Success list is copied
            // into an ArrayList for MediaContent.
            return when (result) {
                is Result.Success ->
                    Result.Success(
                        MediaContent(
                            MediaType.IMAGE,
                            ArrayList(result.data)
                        )
                    )

                is Result.Failure -> result
            }
        } catch (e: Exception) {
            // Any exception while resolving URIs becomes an INVALID_PARAMETERS failure with the
            // exception as cause, so share gets a Result instead of a crash.
            return Result.Failure(CommonError.INVALID_PARAMETERS.withCause(e))
        }
    }
}
