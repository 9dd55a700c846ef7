/*
 * Callback contract for identification requests: onResult must be implemented, while the form
 * shown and closed hooks default to doing nothing.
 */
package com.ixtefen.sdk.android.user.identification

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationResult

abstract class UserIdentificationCallback {
    abstract fun onResult(result: Result<UserIdentificationResult>)

    open fun onFormShown() {}

    open fun onFormClosed() {}
}
