/*
 * Shares images to Facebook. Each image is turned into a URI and wrapped as a photo, and the
 * photos are passed to the share launcher together with a hashtag.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent

internal suspend fun FacebookImageContentHandler.shareImages(
    content: FacebookShareImageContent,
    callback: Callback<String>
) {
    // Images that yield no URI are skipped. Each image is named by its index, so the third image
    // becomes facebook_share_image2.
    val shareContent = SharePhotoContent.Builder().setPhotos(content.images
        .mapIndexedNotNull { index, image ->
            image.getImageUri("facebook_share_image$index")?.let { uri ->
                SharePhoto.Builder().setImageUrl(uri).build()
            }
        }
        .apply {
            // When no image yields a URI, the caller gets an invalid-parameters failure. Because
            // apply's lambda is inlined, the return exits shareImages itself and nothing is
            // launched.
            if (isEmpty()) {
                callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return
            }
        }).setShareHashtag(buildHashtag(content.hashtag)).build()
    shareLauncher.launch(shareContent)
}
