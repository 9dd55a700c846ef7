/*
 * Starts a web-based login in a separate activity and reports how it ends. authorize packs the
 * login parameters into an intent for the activity that the subclass names, and the launcher
 * registered at construction turns the returned activity result into a callback result.
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.PlatformType
import kotlin.reflect.KClass

abstract class WebAuthHandler(
    protected val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : LoginAuthHandler(activity) {

    abstract fun getTargetActivityClass(): KClass<out Activity>

    /**
     * This is registered while the handler is constructed, because activity-result launchers must
     * be registered before the caller is started. If no callback is set, the result is dropped.
     */
    private val webActivityResultLauncher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        callback?.onResult(LoginWebAuthActivity.handleActivityResult(it))
    }

    override fun authorize(loginParams: LoginParams) {
        Logger.d("Start ${PlatformType.getName(loginParams.platformType)} login")
        val intent = Intent().setClass(activity, getTargetActivityClass().java)
        intent.putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
        webActivityResultLauncher.launch(intent)
    }
}
