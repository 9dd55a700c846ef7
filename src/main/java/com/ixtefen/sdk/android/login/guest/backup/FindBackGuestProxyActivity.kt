/*
 * Lets the user pick a guest backup file in the system document picker and returns the chosen URI
 * to a caller. A caller uses request, which starts this activity through ActivityCompat and later
 * reads the data URI and any MSDKError stored under RESULT_ERROR from the returned intent.
 * onCreate launches ACTION_OPEN_DOCUMENT, opened at the Documents backup folder, and passes the
 * picker's ActivityResult straight to activityCompat.finish. If no picker app exists, the activity
 * ends through the error path instead; a back press ends it through the cancel path.
 */
package com.ixtefen.sdk.android.login.guest.backup

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformError

/**
 * An activity that launches the system document picker to select a guest backup file.
 */
internal class FindBackGuestProxyActivity : AppCompatActivity() {
    private val activityCompat = ActivityCompat(this)

    /**
     * CATEGORY_OPENABLE limits the picker to files that can be opened as a stream.
     */
    private fun buildIntent() = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/octet-stream"
        putExtra(DocumentsContract.EXTRA_INITIAL_URI, getDocumentsDirectoryUri())
    }

    /**
     * Gets the URI of the backup directory inside Documents on the primary external storage.
     *
     * This is passed to the system file picker as the initial location.
     */
    private fun getDocumentsDirectoryUri(): Uri {
        // For example, relativeFilePath "Documents/<prefix>/" becomes the document id
        // "primary:Documents/<prefix>/" on the external storage documents provider.
        val relativeFilePath = GuestLocalBackupFileManager.relativeFilePath
        return Uri.Builder().scheme("content")
            .authority("com.android.externalstorage.documents")
            .appendPath("document")
            .appendPath("primary:$relativeFilePath")
            .build()
    }

    /**
     * This is a field initializer because AndroidX requires launchers to be registered before the
     * activity starts.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        activityCompat.finish(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressed {
            activityCompat.cancel()
        }
        // Skipped on recreation, because the picker is already open and its result still reaches
        // the re-registered launcher.
        if (savedInstanceState == null) {
            try {
                launcher.launch(buildIntent())
            } catch (ex: ActivityNotFoundException) {
                onResult(PlatformError.CANNOT_START_ACTIVITY)
            }
        }
    }

    /**
     * Wraps the error in a canceled result so that request's callback finds it under RESULT_ERROR.
     */
    private fun onResult(error: MSDKError) {
        val result = ActivityResult(RESULT_CANCELED, Intent().putExtra(RESULT_ERROR, error))
        activityCompat.finish(result)
    }

    companion object {
        private const val RESULT_ERROR = "RESULT_ERROR"

        fun request(activity: Activity, callback: Callback<Uri?>) {
            val intent = Intent(activity, FindBackGuestProxyActivity::class.java)
            val result = ActivityCompat.registerForActivityResult(activity, intent) {
                val uri = it.data?.data
                // Android 13 adds a typed getSerializableExtra. Older versions use the untyped
                // call with a safe cast, which yields null for a missing value or one of another
                // type.
                val error = if (BuildEnv.Version.isAndroid13orAbove()) {
                    it.data?.getSerializableExtra(RESULT_ERROR, MSDKError::class.java)
                } else {
                    @Suppress("UNNECESSARY_SAFE_CALL")
                    it.data?.getSerializableExtra(RESULT_ERROR) as? MSDKError
                }
                callback.onResult(it.mapToResult(uri, error))
            }
            // If registration reports a failure, the callback gets it directly instead of waiting
            // for a picker result.
            if (result is Result.Failure) {
                return callback.onResult(result)
            }
        }
    }
}
