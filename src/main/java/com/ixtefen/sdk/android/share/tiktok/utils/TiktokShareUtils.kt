/*
 * Turns image or video share content into lists of content URI strings and grants read access on
 * each URI before returning it. The list functions map every item to a URI using an index-based
 * file name, drop items with no URI, and cap the result. The green-screen functions handle only
 * the single optional item. Each function returns Failure with INVALID_PARAMETERS when nothing
 * usable remains, and Success otherwise.
 */
package com.ixtefen.sdk.android.share.tiktok.utils

import android.content.Intent
import android.net.Uri
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result as MSDKResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareImageContent
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareVideoContent

internal object TiktokShareUtils {

    /**
     * The cap is applied after mapping. With 15 images, all 15 get URIs and grants, but only the
     * first 12 strings are returned.
     */
    private const val MAX_SHARE_ITEMS_COUNT = 12
    private const val IMAGE_FILE_PREFIX = "tiktok_share_image_"
    private const val VIDEO_FILE_PREFIX = "tiktok_share_video_"

    suspend fun getImageUri(shareContent: TiktokShareImageContent): MSDKResult<List<String>> {
        val contentUriList = shareContent.images.mapIndexedNotNull { index, imageDataModel ->
            val fileName = "$IMAGE_FILE_PREFIX${index}"
            val contentUri = imageDataModel.getImageUri(fileName)
            contentUri?.grantPermission()

            contentUri?.toString()
        }.take(MAX_SHARE_ITEMS_COUNT)

        // The list is empty when there were no images or every getImageUri call returned null. No
        // cause message is attached in that case.
        return if (contentUriList.isEmpty()) {
            MSDKResult.Failure(CommonError.INVALID_PARAMETERS)
        } else {
            MSDKResult.Success(contentUriList)
        }
    }

    suspend fun getGreenScreenImageUri(content: TiktokShareImageContent): MSDKResult<List<String>> {
        val greenScreenImage = content.greenScreenImage
            ?: return MSDKResult.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("No image resource found"))

        // This yields "tiktok_share_image__0", with two underscores because the prefix already
        // ends in one. It differs from the list path's "tiktok_share_image_0".
        val fileName = "${IMAGE_FILE_PREFIX}_0"
        val contentUri = greenScreenImage.getImageUri(fileName)
            ?: return MSDKResult.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("Some image path is invalid"))

        return contentUri
            .grantPermission()
            .let { MSDKResult.Success(listOf(it.toString())) }
    }

    suspend fun getVideoUri(content: TiktokShareVideoContent): MSDKResult<List<String>> {
        val contentUriList = content.videos.mapIndexedNotNull { index, videoDataModel ->
            val fileName = "$VIDEO_FILE_PREFIX${index}"
            // Permission is granted only when a URI was produced. The safe calls skip null items
            // before mapIndexedNotNull drops them.
            videoDataModel.getVideoUri(fileName)
                ?.grantPermission()
                ?.toString()
        }.take(MAX_SHARE_ITEMS_COUNT)

        return if (contentUriList.isEmpty()) {
            MSDKResult.Failure(CommonError.INVALID_PARAMETERS)
        } else {
            MSDKResult.Success(contentUriList)
        }
    }

    suspend fun getGreenScreenVideoUri(content: TiktokShareVideoContent): MSDKResult<List<String>> {
        val greenScreenVideo = content.greenScreenVideo
            ?: return MSDKResult.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("No video resource found"))

        val fileName = "${VIDEO_FILE_PREFIX}_0"
        val contentUri = greenScreenVideo.getVideoUri(fileName)
            ?: return MSDKResult.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("Video path is invalid"))

        // grantPermission returns the same Uri, so it chains straight into a one-element Success
        // list.
        return contentUri
            .grantPermission()
            .let { MSDKResult.Success(listOf(it.toString())) }
    }

    // Lets both TikTok app packages read the shared file.
    private fun Uri.grantPermission(): Uri {
        // Grants go through the application held by MSDK and give read-only access.
        val app = MSDK.application
        val mode = Intent.FLAG_GRANT_READ_URI_PERMISSION
        app.grantUriPermission("com.zhiliaoapp.musically", this, mode)
        app.grantUriPermission("com.ss.android.ugc.trill", this, mode)
        return this
    }
}
