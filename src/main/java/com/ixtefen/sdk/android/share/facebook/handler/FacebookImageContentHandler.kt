/*
 * Shares Facebook image content through the Facebook SDK's share dialog and turns the dialog's
 * outcome into an SDK Result. Construction wires a ShareDialog to a private CallbackManager and
 * registers a launcher whose contract feeds that same manager. As a result, success, cancel and
 * error arrive at onSuccess, onCancel and onError. share runs on the main thread in the activity's
 * lifecycle scope and does nothing when no callback is set.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.widget.ShareDialog
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareError
import com.ixtefen.sdk.android.share.utils.ShareUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.facebook.share.model.ShareContent as FbShareContent

/**
 * Shares images through Facebook's share dialog. Results reach this class through callbackManager.
 */
internal class FacebookImageContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ShareContentHandler<FacebookShareImageContent>(activity), FacebookCallback<Sharer.Result> {

    /**
     * One manager serves both the dialog callback and the launcher contract; using the same
     * instance is what routes a finished share back to this handler.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Registered when the handler is built, since androidx accepts registration only before the
     * caller reaches STARTED. The contract hands the result to callbackManager itself.
     */
    val shareLauncher: ActivityResultLauncher<FbShareContent<*, *>>

    init {
        val shareDialog = ShareDialog(activity)
        shareDialog.registerCallback(callbackManager, this)
        shareLauncher = activityResultCaller.registerForActivityResult(
            shareDialog.createActivityResultContractForShowingDialog(callbackManager)
        ) {
            // Nothing to do: the callback manager reports to this handler
        }
    }

    fun buildHashtag(hashtag: String?): ShareHashtag? {
        // A null hashtag returns null at once. Otherwise formatHashtag normalises it, so "game"
        // and "#game" both become "#game", while a blank one gives "" and so null.
        val tag = ShareUtils.formatHashtag(hashtag ?: return null)
        if (tag.isEmpty()) return null
        return ShareHashtag.Builder().setHashtag(tag).build()
    }

    override fun share(content: FacebookShareImageContent) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            shareImages(content, callback ?: return@launch)
        }
    }

    override fun onSuccess(result: Sharer.Result) {
        callback?.onResult(Result.SUCCESS)
    }

    override fun onCancel() {
        // A cancel is reported as a failure with no cause message, not as a success.
        callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
    }

    override fun onError(error: FacebookException) {
        // localizedMessage can be null, in which case the log and the error carry an empty cause.
        val causeMessage = error.localizedMessage.orEmpty()
        Logger.e("FB share fail, exception: $causeMessage")
        callback?.onResult(Result.Failure(ShareError.SHARE_FAILED.withCauseMessage(causeMessage)))
    }
}
