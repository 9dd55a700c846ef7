/*
 * Starts a system file picker through an activity-result launcher that is registered on the
 * activity's result registry when the object is built. It then turns the returned result into an
 * array of URIs for the handler. Each instance serves one pick: launch() sends the intent, and the
 * first result unregisters the launcher before the handler runs.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.activity.ActivityResultCallerCompat

internal class FileChooserLauncher(
    activity: WebViewActivity,
    private val intent: Intent,
    private val resultHandler: (Array<Uri>?) -> Unit
) : ActivityResultCallback<ActivityResult> {

    private val realLauncher : ActivityResultLauncher<Intent> =
        ActivityResultCallerCompat(activity).registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            activity.activityResultRegistry,
            this
        )

    fun launch() {
        realLauncher.launch(intent)
    }

    private fun emptyURIs(): Array<Uri> {
        return arrayOf(Uri.EMPTY)
    }

    override fun onActivityResult(result: ActivityResult) {
        // Unregistering before anything else makes the instance single-use, whichever branch below
        // answers the handler.
        realLauncher.unregister()

        // A cancelled or failed pick, and a result with no intent, are reported as an array
        // holding only Uri.EMPTY rather than as null.
        if (result.resultCode != Activity.RESULT_OK) {
            resultHandler(emptyURIs())
            return
        }

        val data = result.data
        if (data == null) {
            resultHandler(emptyURIs())
            return
        }

        // URIs from a multiple selection in the clip data win over the single data URI. Clip data
        // whose items hold no URI falls through to that data URI.
        val clipData = data.clipData
        val allUris = clipData?.let { getAllUris(it) }
        if (allUris != null) {
            resultHandler(allUris.toTypedArray())
            return
        }

        val dataUri = data.data
        if (dataUri != null) {
            resultHandler(arrayOf(dataUri))
            return
        }

        resultHandler(emptyURIs())
    }
}

/**
 * The URIs of every item of [clipData], or null when none holds one.
 */
private fun getAllUris(clipData: ClipData): List<Uri>? {
    return (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }.takeIf { it.isNotEmpty() }
}
