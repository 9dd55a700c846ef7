/*
 * Logs a guest in by running work on the activity's lifecycle scope. After the permission request
 * returns, it shows a loading dialog on the main thread. It then either exchanges stored
 * credentials for a token or registers a new guest and exchanges those credentials. Network calls
 * run on MSDKDispatchers.IO. Stored credentials are deleted when the server reports an invalid
 * login status, so the next attempt registers a fresh guest.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.guest.api.GuestApi
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.SecurityUtils
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GuestAuthHandler(
    private val activity: Activity
) : LoginAuthHandler(activity), CoroutineScope by activity.getLifecycleScope() {

    private val guestAccountManager by lazy { GuestAccountManager(activity) }
    private val loadingDialog by lazy { LoadingDialog(activity) }

    override fun authorize(loginParams: LoginParams) {
        // The lambda ignores the granted flag, so login goes ahead whatever the permission result
        // is.
        guestAccountManager.requestPermissions {
            // Main.immediate runs the block without re-dispatching when the caller is already on
            // the main thread.
            launch(Dispatchers.Main.immediate) {
                loadingDialog.showSafely(true)
                // Check if an account is established
                val uid = guestAccountManager.getUID()
                val password = guestAccountManager.getPassword()
                // Both values must be non-empty; if either is missing, a new guest is registered
                // and replaces the stored one.
                val result = if (uid.isNotEmpty() && password.isNotEmpty()) {
                    grantToken(uid, password)
                } else {
                    // The account isn't established yet, so register a new one
                    registerGuest()
                }
                loadingDialog.dismiss()
                // The dialog is dismissed before the result is delivered, and nothing is delivered
                // when no callback is set.
                callback?.onResult(result)
            }
        }
    }

    private suspend fun grantToken(uid: String, password: String): Result<AuthToken> {
        return withContext(MSDKDispatchers.IO) {
            when (val result = GuestApi.grantGuestToken(uid, password)) {
                is Result.Success -> {
                    // 4 is the guest platform type
                    val authTokenResult = result.data.toAuthToken(PlatformType.GUEST, LoginError.GUEST_LOGIN_FAILED)
                    // if the exception is caused by Invalid Status, need to delete the locally saved information
                    if (authTokenResult is Result.Failure && authTokenResult.error == LoginError.INVALID_LOGIN_STATUS) {
                        // The token conversion can also report INVALID_LOGIN_STATUS, and that case
                        // clears the stored account as well.
                        guestAccountManager.deleteAccount()
                    }
                    authTokenResult
                }
                is Result.Failure -> {
                    val error = result.error
                    // if the exception is caused by Invalid Status, need to delete the locally saved information
                    if (error == LoginError.INVALID_LOGIN_STATUS) {
                        guestAccountManager.deleteAccount()
                    }
                    // the request exceeds limit error is passed on as it is
                    if (error != CommonError.REQUEST_EXCEEDS_LIMIT) {
                        Result.Failure(LoginError.GUEST_LOGIN_FAILED.withCause(error))
                    } else {
                        result
                    }
                }
            }
        }
    }

    private suspend fun registerGuest(): Result<AuthToken> {
        return withContext(MSDKDispatchers.IO) {
            // The password is created on the device and sent once; the server answers with the uid
            // it assigned.
            val password = SecurityUtils.generate64charPassword()
            when (val result = GuestApi.registerGuest(password)) {
                is Result.Failure -> Result.Failure(result.error)
                is Result.Success -> {
                    val uid = result.data.uid.takeIf { it.isNotEmpty() }
                    if (uid == null) {
                        // An empty uid is rejected here so that an account with no id is never
                        // saved or used to request a token.
                        Result.Failure(CommonError.SERVER_ERROR.withCauseMessage("invalid uid"))
                    } else {
                        // The save result is ignored, so a token is still requested even if the
                        // account could not be stored.
                        guestAccountManager.saveAccount(GuestAccount(uid, password))
                        grantToken(uid, password)
                    }
                }
            }
        }
    }
}
