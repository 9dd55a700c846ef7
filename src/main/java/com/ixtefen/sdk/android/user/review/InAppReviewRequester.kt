/*
 * Asks the user to review an app on Google Play, either through the Play in-app review flow or by
 * opening the app's store page. requestInAppReview starts a coroutine and picks a path by mode.
 * Mode 0 goes to requestPopupOnly, which fetches review info and launches the flow on the IO
 * dispatcher, then reports on the main dispatcher. Any other mode goes to requestDeepLinkOnly,
 * which tries a market link first and then a web link aimed at the Play Store package. Each path
 * hands one Result to the callback.
 */
package com.ixtefen.sdk.android.user.review

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.startActivityWithResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines launched here run in the scope that getLifecycleScope returns for the activity passed
 * in.
 */
internal class InAppReviewRequester(private val activity: Activity) :
    CoroutineScope by activity.getLifecycleScope() {

    private fun getGooglePlayStoreIsNotInstalledError(): MSDKError =
        CommonError.APP_NOT_INSTALLED.withCauseMessage("Google Play Store is not installed")

    fun requestInAppReview(
        packageName: String = "",
        mode: Int = 0,
        callback: Callback<String>
    ) {
        // Main.immediate runs the body at once when already on the main thread, so the deep-link
        // path starts activities on the main thread.
        launch(Dispatchers.Main.immediate) {
            if (mode == 0) {
                requestPopupOnly(callback)
            } else {
                requestDeepLinkOnly(packageName, callback)
            }
        }
    }

    internal suspend fun requestPopupOnly(callback: Callback<String>) {
        // Below API 21, the call fails with UNSUPPORTED_OPERATION before any review manager is
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val error = CommonError.UNSUPPORTED_OPERATION
                .withCauseMessage("Only support Android 5.0 and above")
            callback.onResult(Result.Failure(error))
            return
        }
        val reviewManager = ReviewManagerFactory.create(MSDK.application)
        val result = withContext(MSDKDispatchers.IO) {
            val getReviewInfoResult = runCatchingError { reviewManager.requestReview() }
            if (getReviewInfoResult !is Result.Success) {
                // When the failure's cause is not a ReviewException, errorCode is null, so the
                // else branch reports "Review error code is null".
                val errorCode =
                    ((getReviewInfoResult as Result.Failure).error.cause as? ReviewException)?.errorCode
                // -1: Play Store not found, -2: invalid request
                when (errorCode) {
                    -1 -> Result.Failure(
                        getGooglePlayStoreIsNotInstalledError()
                    )
                    -2 -> Result.Failure(CommonError.UNSUPPORTED_OPERATION)
                    else -> Result.Failure(
                        CommonError.UNKNOWN_ERROR.withCauseMessage("Review error code is $errorCode")
                    )
                }
            } else {
                val launchResult = runCatchingError {
                    // launchReview needs both the activity and the ReviewInfo from the first step.
                    // A successful launch is mapped to Result.SUCCESS, and a failure is passed on
                    // unchanged.
                    reviewManager.launchReview(activity, getReviewInfoResult.data)
                }
                when (launchResult) {
                    is Result.Success -> Result.SUCCESS
                    is Result.Failure -> launchResult
                }
            }
        }
        // The callback is always invoked on the main dispatcher, whichever branch produced the
        // result.
        withContext(Dispatchers.Main) {
            callback.onResult(result)
        }
    }

    internal fun requestDeepLinkOnly(packageName: String, callback: Callback<String>) {
        // deep link to this app detail of play store
        val targetPackageName = packageName.ifEmpty { MSDK.application.packageName }
        val deepLinkIntent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("market://details?id=$targetPackageName"))
        // The market link is tried only when PackageManagerUtils.isIntentValid accepts the intent.
        // Otherwise control goes straight to the web fallback.
        if (PackageManagerUtils.isIntentValid(deepLinkIntent)) {
            val deepLinkResult = activity.startActivityWithResult(
                deepLinkIntent,
                getGooglePlayStoreIsNotInstalledError()
            )
            // If starting the activity fails, control falls through, and the same Intent object is
            // rewritten with the web URL and the Play Store package.
            if (deepLinkResult is Result.Success) {
                callback.onResult(successResult(packageName))
                return
            }
        }
        // fallback to the web link of play store, opened by the Play Store app
        val result = activity.startActivityWithResult(
            deepLinkIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=$targetPackageName"))
                .setPackage("com.android.vending")
        )
        callback.onResult(
            if (result is Result.Success) {
                successResult(packageName)
            } else {
                result
            }
        )
    }

    private fun successResult(packageName: String): Result<String> {
        // The message uses the packageName as passed in, not the resolved one, so an empty input
        // gives "Success with ".
        return Result.Success("Success with $packageName")
    }
}
