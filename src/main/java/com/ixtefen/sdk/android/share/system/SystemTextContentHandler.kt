/*
 * Shares text through the system chooser, optionally with a title and a preview image. share runs
 * on the activity's lifecycle scope on the main dispatcher, rejects empty text, builds the send
 * intent, attaches preview data, and launches the chooser. Only failures are reported here;
 * success arrives through the base class's launcher callback.
 */
package com.ixtefen.sdk.android.share.system

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.model.SystemShareTextContent
import com.ixtefen.sdk.android.share.utils.ShareUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SystemTextContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : AbsShareSheetContentHandler<SystemShareTextContent>(
    activity, activityResultCaller
) {

    override fun share(content: SystemShareTextContent) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val result = if (content.sharingContent.isEmpty()) {
                Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null))
            } else {
                val intent = ShareUtils.obtainIntentForTextSharing(content.sharingContent)
                // Read access is granted so the chooser can load the preview image URI that is
                // placed in clipData.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // The preview image is looked at only when a title is present. With an empty
                // title, neither the title nor the image is set.
                if (content.previewTitle.isNotEmpty()) {
                    intent.putExtra(Intent.EXTRA_TITLE, content.previewTitle)
                    setupPreviewImage(intent, content)
                }

                val intentForChooser = createChooser(intent)
                activityResultLauncher.launchSafely(intentForChooser)
            }

            if (result is Result.Failure) {
                callback?.onResult(result)
            }
        }
    }

    /**
     * Returns without touching the intent when the preview image is missing, invalid, or yields no
     * URI, so text sharing still goes ahead without a preview.
     */
    private suspend fun setupPreviewImage(
        intent: Intent, content: SystemShareTextContent
    ) {
        val previewImageContent = content.previewImage ?: return
        if (previewImageContent.isInvalid()) {
            return
        }
        previewImageContent.getImageUri("share_text_preview_image")?.run {
            intent.clipData = ClipData.newRawUri(null, this)
        }
    }
}
