package com.ixtefen.sdk.android.registration.form

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult

/**
 * The callback for [RegistrationFormManager].
 */
interface RegistrationFormCallback {

  /**
   * Called when the [Dialog] is shown.
   */
  fun onDialogShown()

  /**
   * Called when the [Dialog] is closed.
   */
  fun onDialogClosed()

  /**
   * Called with [RegistrationFormResult] if the user submits the registration form, or skips the form, or the form
   * is already submitted.
   *
   * Otherwise, an [MSDKError] is passed as the error carried by [Result.Failure].
   */
  fun onResult(result: Result<RegistrationFormResult>)
}
