/*
 * Receives a platform type and share content as intent extras, picks a handler for them and
 * reports the handler's outcome back to the starting activity as an activity result. The companion
 * share method builds that intent, starts it through ActivityCompat.registerForActivityResult and
 * turns the returned ActivityResult back into a Result for the callback. onResult is the single
 * way out: success finishes with RESULT_OK, and failure finishes with RESULT_CANCELED plus the
 * error as a serializable extra.
 */
package com.ixtefen.sdk.android.share.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.activity.ActivityResultCallerCompat
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.share.handler.ShareContentOwner
import com.ixtefen.sdk.android.share.handler.ShareHandlersFactory
import com.ixtefen.sdk.android.share.model.ShareContent

class ShareProxyActivity : AppCompatActivity(), ShareContentOwner {

    private val activityResultCaller = ActivityResultCallerCompat(this)
    private val activityCompat = ActivityCompat(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default of 0 marks a missing extra, and 0 is rejected below, so 0 can never act as a
        // real platform type.
        val intentPlatformType = intent.getIntExtra(EXTRA_PLATFORM_TYPE_KEY, 0)
        val intentContent = content
        if (intentPlatformType == 0 || intentContent == null) {
            onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
            return
        }
        // The back handler is registered only after validation passes, so an activity that
        // finishes early never gets one.
        onBackPressed {
            activityCompat.cancel()
        }
        ShareHandlersFactory.getShareContentHandler(
            activity = this,
            activityResultCaller = activityResultCaller,
            platformType = intentPlatformType,
            content = intentContent
        )?.let {
            // After recreation, for example on rotation, savedInstanceState is non-null, so the
            // handler is built but not run again and the chooser is not shown twice.
            if (savedInstanceState == null) {
                it.share(intentContent)
            }
        } ?: onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
    }

    /**
     * Below Android 13 the untyped overload is cast with as?, so an extra of the wrong type gives
     * null and fails the check in onCreate.
     */
    override val content: ShareContent? get() {
        return if (BuildEnv.Version.isAndroid13orAbove()) {
            intent.getParcelableExtra(EXTRA_CONTENT_KEY, ShareContent::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(EXTRA_CONTENT_KEY) as? ShareContent
        }
    }

    /**
     * A success carries no data here; the caller rebuilds the success value from
     * Result.SUCCESS.data.
     */
    override fun onResult(result: Result<String>) {
        val activityResult = when (result) {
            is Result.Success -> {
                ActivityResult(Activity.RESULT_OK, null)
            }
            is Result.Failure -> {
                ActivityResult(
                    Activity.RESULT_CANCELED,
                    Intent().putExtra(RESULT_ERROR_KEY, result.error)
                )
            }
        }
        activityCompat.finish(activityResult)
    }

    companion object {
        private const val EXTRA_PLATFORM_TYPE_KEY = "EXTRA_PLATFORM_TYPE_KEY"
        private const val EXTRA_CONTENT_KEY = "EXTRA_CONTENT_KEY"
        private const val RESULT_ERROR_KEY = "RESULT_ERROR_KEY"

        fun share(activity: Activity, platformType: Int, content: ShareContent, callback: Callback<String>) {
            val intent = Intent(activity, ShareProxyActivity::class.java).apply {
                putExtra(EXTRA_PLATFORM_TYPE_KEY, platformType)
                putExtra(EXTRA_CONTENT_KEY, content)
            }
            val shareProxyActivityResult =
                ActivityCompat.registerForActivityResult(activity, intent) {
                    // The error extra is read back with the same version split used for the
                    // content, and a missing extra gives a null error.
                    val intentError = if (BuildEnv.Version.isAndroid13orAbove()) {
                        it.data?.getSerializableExtra(RESULT_ERROR_KEY, MSDKError::class.java)
                    } else {
                        it.data?.getSerializableExtra(RESULT_ERROR_KEY) as? MSDKError
                    }
                    callback.onResult(it.mapToResult(Result.SUCCESS.data, intentError))
                }
            // If registration or launch fails, that failure goes to the callback at once;
            // otherwise the callback is called only from the result lambda above.
            if (shareProxyActivityResult is Result.Failure) {
                callback.onResult(shareProxyActivityResult)
            }
        }
    }
}
