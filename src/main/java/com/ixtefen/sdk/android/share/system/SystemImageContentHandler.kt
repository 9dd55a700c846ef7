/*
 * Shares a single image through the system chooser. share runs on the activity's lifecycle scope
 * on the main dispatcher. It validates the content, turns it into a URI, builds a send intent that
 * grants read access, and launches the chooser. Only failures are reported from here; success
 * comes later from the launcher's result callback in the base class.
 */
package com.ixtefen.sdk.android.share.system

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.setMimeType
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.utils.ShareUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SystemImageContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : AbsShareSheetContentHandler<ShareImageContent>(
    activity, activityResultCaller
) {
    override fun share(content: ShareImageContent) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val result = if (content.isInvalid()) {
                Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null))
            } else {
                // A null URI is treated the same as invalid content and fails with
                // INVALID_PARAMETERS.
                val imageUri = content.getImageUri("image_share")
                if (imageUri == null) {
                    Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null))
                } else {
                    val intent = ShareUtils.obtainIntentForImageSharing(imageUri)
                    // The URI is also placed in clipData so that the read grant below covers it
                    // when the intent is wrapped in the chooser.
                    intent.clipData = ClipData.newRawUri(null, imageUri)
                    intent.setMimeType(imageUri, FileType.IMAGE)
                    // This assignment replaces any flags already set on the intent instead of
                    // adding to them.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val intentForChooser = createChooser(intent)
                    activityResultLauncher.launchSafely(intentForChooser)
                }
            }

            if (result is Result.Failure) {
                callback?.onResult(result)
            }
        }
    }
}
