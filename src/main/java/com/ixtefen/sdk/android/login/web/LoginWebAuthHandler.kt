/*
 * Starts a web login by launching a subclass of LoginWebAuthActivity for a result, then hands the
 * converted outcome to the handler's callback. authorize puts four extras into the intent: the
 * login params, a web auth config from createWebAuthConfig, and the two button flags. The
 * activity's result comes back through the launcher registered at construction. It is converted by
 * LoginWebAuthActivity.handleActivityResult and delivered to callback if one is set.
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.model.WebAuthConfigProvider
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.PlatformType
import kotlin.reflect.KClass

internal abstract class LoginWebAuthHandler(
    private val activity: Activity,
    private val targetActivityClass: KClass<out LoginWebAuthActivity>,
    activityResultCaller: ActivityResultCaller
) : LoginAuthHandler(activity), WebAuthConfigProvider {

    /**
     * This is registered in a field initializer, so the handler must be constructed while the
     * caller can still register, which AndroidX allows only before the caller reaches the STARTED
     * state.
     */
    private val webActivityResultLauncher: ActivityResultLauncher<Intent> = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        callback?.onResult(LoginWebAuthActivity.handleActivityResult(it))
    }

    override fun authorize(loginParams: LoginParams) {
        val platformType = loginParams.platformType
        Logger.d("Start ${PlatformType.getName(platformType)} login")

        val intent = Intent(activity, targetActivityClass.java).apply {
            putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
            putExtra("EXTRA_AUTH_CONFIG_KEY", createWebAuthConfig(loginParams))
            putExtra("EXTRA_ENABLE_BACK_BUTTON", enableBackButton(platformType))
            putExtra("EXTRA_ENABLE_CLOSE_BUTTON", enableCloseButton(platformType))
        }
        webActivityResultLauncher.launch(intent)
    }

    /**
     * Both button flags are false for every platform type unless a subclass overrides them.
     */
    protected open fun enableBackButton(platformType: Int): Boolean {
        return false
    }

    protected open fun enableCloseButton(platformType: Int): Boolean {
        return false
    }
}
