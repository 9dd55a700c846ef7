/*
 * Wraps a share intent in the system chooser and reports the outcome to the handler's callback.
 * Subclasses build their intent, pass it through createChooser, and start it with
 * activityResultLauncher. When the chooser returns, the registered result lambda reports success.
 * When the platform check passes, the chooser also carries an IntentSender that broadcasts to
 * ShareSheetUserSelectionReceiver.
 */
package com.ixtefen.sdk.android.share.system

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toMutable
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.listener.ShareSheetUserSelectionReceiver
import com.ixtefen.sdk.android.share.model.ShareContent

abstract class AbsShareSheetContentHandler<T : ShareContent>(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ShareContentHandler<T>(activity) {

    /**
     * Registered in the constructor, so a handler must be created while the caller can still
     * register for results. The lambda ignores the returned result and reports SUCCESS whenever
     * the chooser returns.
     */
    protected val activityResultLauncher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            callback?.onResult(Result.SUCCESS)
        }

    protected fun createChooser(intent: Intent): Intent {
        val title = MSDK.application.getString(R.string.share_sheet_title)
        return if (BuildEnv.Version.isAndroid5Above()) {
            // Lets the receiver get notified of the target the user picked
            val intentSender = createIntentSender()
            Intent.createChooser(intent, title, intentSender)
        } else {
            Intent.createChooser(intent, title)
        }
    }

    private fun createIntentSender(): IntentSender {
        val intent = Intent(MSDK.application, ShareSheetUserSelectionReceiver::class.java)
        val flags = PendingIntentFlag.UPDATE_CURRENT.toMutable()
        // Request code 0 with UPDATE_CURRENT means every call reuses and updates the same
        // broadcast PendingIntent instead of creating a separate one.
        return PendingIntent.getBroadcast(MSDK.application, 0, intent, flags).intentSender
    }
}
