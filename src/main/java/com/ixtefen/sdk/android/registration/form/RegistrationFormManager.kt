package com.ixtefen.sdk.android.registration.form

import android.app.Activity
import android.app.Dialog
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.ui.RegistrationFormWebDialog
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.NetworkUtils
import com.ixtefen.sdk.android.webview.WebViewCore
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manager class to check if a user has submitted the registration form and can display the form for them to fill in
 * if necessary.
 */
class RegistrationFormManager(private val activity: Activity) : CoroutineScope by activity.getLifecycleScope() {

  private var dialog: Dialog? = null

  /**
   * Fetch the info from [UserVerificationInfoResponse].
   *
   * @param region The region code.
   * @param callback The [Callback] to deliver the info.
   */
  @JvmOverloads
  fun getUserVerificationInfo(region: String = "", callback: Callback<UserVerificationInfo>) {
    // Main.immediate runs inline when already on the main thread, and the callback is always
    // delivered on the main thread.
    launch(Dispatchers.Main.immediate) {
      val result = fetchUserVerificationInfo(region)
      when (result) {
        is Result.Success -> callback.onResult(Result.Success(result.data.buildInfo()))
        is Result.Failure -> callback.onResult(result)
      }
    }
  }

  /**
   * Check if required to open registration form. If required, display a `WebDialog` with webview fetched from server
   * to show the form.
   *
   * @param region The region code.
   * @param locale The [Locale] to load the local form page.
   * @param forceDisplay Whether to ignore user choosing "Skip for now" or not. If *true*, the user who has chosen
   * to skip the form will still need to submit the form. If *false*, the user who has chosen to skip the form won't
   * be asked to fill it in again. The default value is *false*.
   * @param callback [RegistrationFormCallback] to receive event of registration form.
   * @see RegistrationFormCallback.onResult
   */
  @JvmOverloads
  fun openForm(
    region: String = "",
    locale: Locale = LocaleUtils.getLocale(),
    forceDisplay: Boolean = false,
    callback: RegistrationFormCallback
  ) {
    // Returns without calling the callback, so a second caller gets no event while a form is open.
    if (isDialogShowing.get()) {
      return
    }
    if (!NetworkUtils.isNetworkConnected()) {
      callback.onResult(Result.Failure(CommonError.NETWORK_EXCEPTION))
      return
    }
    launch(Dispatchers.Main.immediate) {
      val gameResult = fetchGameRequirement(region)
      if (gameResult is Result.Failure) {
        callback.onResult(Result.Failure(gameResult.error))
        return@launch
      }
      val gameRequirement = (gameResult as Result.Success).data
      val infoResult = fetchUserVerificationInfo(region)
      if (infoResult is Result.Failure) {
        callback.onResult(Result.Failure(infoResult.error))
        return@launch
      }
      val info = (infoResult as Result.Success).data
      // An identified user, or one who skipped while forceDisplay is false, gets a success result
      // and the form is not opened.
      if (info.hasIdentified || (!forceDisplay && info.hasSkipped)) {
        callback.onResult(Result.Success(gameRequirement.buildResult(info, false)))
        return@launch
      }
      // Checked again after the network calls, because another openForm call may have opened a
      // dialog while this one was suspended.
      if (isDialogShowing.get()) {
        return@launch
      }
      if (!WebViewCore.isAvailable()) {
        callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION))
        return@launch
      }
      dialog = RegistrationFormWebDialog(activity, region, locale, gameRequirement, info, callback).apply {
        setOnDismissListener {
          onDismiss()
          callback.onDialogClosed()
        }
        setOnShowListener {
          callback.onDialogShown()
        }
      }.showSafely()
      // Set only after the dialog is shown; the dismiss listener clears it through onDismiss.
      isDialogShowing.set(dialog?.isShowing == true)
    }
  }

  private suspend fun fetchGameRequirement(region: String): Result<GameRequirementResponse> {
    val result = withContext(MSDKDispatchers.IO) {
      UserIdentificationApi.getGameRequirement(region)
    }
    when (result) {
      is Result.Success -> {
        val info = result.data
        // A region that does not require the form is reported as a failure, so openForm ends
        // before fetching the user's info.
        if (!info.isRequired) {
          return Result.Failure(
            CommonError.UNSUPPORTED_OPERATION.withCauseMessage("registration form is not required")
          )
        }
        if (info.webUrl.isEmpty()) {
          return Result.Failure(CommonError.SERVER_ERROR.withCauseMessage("web url is empty"))
        }
        return Result.Success(info)
      }
      is Result.Failure -> return result
    }
  }

  private suspend fun fetchUserVerificationInfo(region: String): Result<UserVerificationInfoResponse> {
    return withContext(MSDKDispatchers.IO) {
      UserIdentificationApi.getUserVerificationInfo(region)
    }
  }

  private fun onDismiss() {
    isDialogShowing.set(false)
    dialog = null
  }

  /**
   * Force close the current form if it is open.
   */
  fun closeForm() {
    launch(Dispatchers.Main.immediate) {
      dialog?.dismiss()
      // Also clears the state when no dialog is held; if the dismiss listener has already run,
      // repeating it only resets the same values.
      onDismiss()
    }
  }

  companion object {
    /**
     * Held in the companion object, so the flag is shared by every manager instance and at most
     * one form is tracked as open across all activities.
     */
    private val isDialogShowing = AtomicBoolean(false)
  }
}
