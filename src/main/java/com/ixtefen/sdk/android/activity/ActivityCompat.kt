package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.startActivityWithResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands the result of a proxy activity back to whoever started it, without a request code: the
 * starter registers a callback, whose key travels in the intent, and the proxy finishes through
 * [finish] or [cancel].
 */
class ActivityCompat(private val activity: Activity) {

    /**
     * Delivers [result] to the callback registered for this launch (once), then finishes the
     * activity. With no callback, such as a launch without registration, only finishes.
     */
    fun finish(result: ActivityResult) {
        activity.intent?.getStringExtra(EXTRA_CALLBACK_KEY)
            ?.let { callbacks.remove(it) }
            ?.onActivityResult(result)
        activity.finish()
    }

    fun cancel() {
        finish(ActivityResult(Activity.RESULT_CANCELED, null))
    }

    companion object {
        private const val EXTRA_CALLBACK_KEY = "com.ixtefen.sdk.android.activity.CALLBACK_KEY"

        private val callbacks = ConcurrentHashMap<String, ActivityResultCallback<ActivityResult>>()

        /**
         * Starts [intent] from [activity]; [callback] gets the result the started activity
         * finishes with. A launch that fails returns its Failure and drops the callback.
         */
        fun registerForActivityResult(
            activity: Activity,
            intent: Intent,
            callback: ActivityResultCallback<ActivityResult>
        ): Result<String> {
            val key = UUID.randomUUID().toString()
            callbacks[key] = callback
            intent.putExtra(EXTRA_CALLBACK_KEY, key)
            val result = activity.startActivityWithResult(intent)
            if (result is Result.Failure) {
                callbacks.remove(key)
            }
            return result
        }
    }
}
