/*
 * Opens the email login screen with the caller's login parameters and passes the screen's outcome
 * to the handler's callback. The launcher is registered once, when the handler is built, with the
 * handler itself as the result callback. authorize launches it, and onActivityResult turns the
 * returned ActivityResult into a login result through LoginWebAuthActivity.handleActivityResult.
 */
package com.ixtefen.sdk.android.login.garena

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.login.garena.ui.EmailAuthActivity
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity

class EmailAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : LoginAuthHandler(activity), ActivityResultCallback<ActivityResult> {

    /**
     * Registration happens during construction because AndroidX requires it before the caller
     * reaches the STARTED state.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), this
    )

    override fun authorize(loginParams: LoginParams) {
        val intent = Intent(activity, EmailAuthActivity::class.java)
        intent.putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
        activityResultLauncher.launch(intent)
    }

    override fun onActivityResult(result: ActivityResult) {
        // When no callback is set, the result is dropped.
        callback?.onResult(LoginWebAuthActivity.handleActivityResult(result))
    }

}
