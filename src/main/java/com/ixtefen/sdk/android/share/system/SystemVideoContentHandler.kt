/*
 * Shares a video through the system share chooser, running on the activity's lifecycle scope on
 * the main dispatcher. It checks the content and resolves its video uri, builds a send intent with
 * the MIME type and a read grant, wraps it in a chooser and starts it through the launcher from
 * the base class. Invalid content, a missing uri and a failed launch are each reported as a
 * failure through the callback.
 */
package com.ixtefen.sdk.android.share.system

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.setMimeType
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.utils.ShareUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SystemVideoContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : AbsShareSheetContentHandler<ShareVideoContent>(activity, activityResultCaller) {

    override fun share(content: ShareVideoContent) {
        // Main.immediate runs the block without a re-dispatch when share is already called on the
        // main thread.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            if (content.isInvalid()) {
                callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return@launch
            }
            // A null uri ends sharing with the same INVALID_PARAMETERS failure as invalid content,
            // so the two cases look alike to the callback.
            val shareVideoUri = content.getVideoUri("share_video") ?: run {
                callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return@launch
            }
            val shareIntent = ShareUtils.obtainIntentForVideoSharing(shareVideoUri).apply {
                setMimeType(shareVideoUri, FileType.VIDEO)
                // Assignment sets the flags to exactly the read grant, which lets the receiving
                // app open the uri.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            val chooserIntent = createChooser(shareIntent)
            // Only a failed launch is reported here; the chooser result arrives through the launcher.
            val launchResult = activityResultLauncher.launchSafely(chooserIntent)
            if (launchResult is Result.Failure) {
                callback?.onResult(launchResult)
            }
        }
    }
}
