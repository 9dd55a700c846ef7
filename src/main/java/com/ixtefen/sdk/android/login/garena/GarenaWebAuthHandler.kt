/*
 * Builds the web login page config for Garena and e-mail logins on top of LoginWebAuthHandler,
 * which opens it in LoginWebAuthActivity. createWebAuthConfig branches on the login params'
 * platform type. E-mail goes to the universal e-mail login page on the OAuth host with app id,
 * locale, channel source and a content value. Any other type goes to the fixed web auth URL with
 * client id and locale. Back and close buttons are shown only for e-mail.
 */
package com.ixtefen.sdk.android.login.garena

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class GarenaWebAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : LoginWebAuthHandler(activity, LoginWebAuthActivity::class, activityResultCaller) {
    override fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        return when (loginParams.platformType) {
            // Every type other than EMAIL, GARENA included, takes the Garena page.
            PlatformType.EMAIL -> createEmailWebAuthConfig(loginParams)
            else -> createGarenaWebAuthConfig()
        }
    }

    /**
     * Returns true only for EMAIL. For example, a GARENA login (1) gets false and an EMAIL login
     * (13) gets true.
     */
    override fun enableBackButton(platformType: Int): Boolean {
        return platformType == PlatformType.EMAIL
    }

    override fun enableCloseButton(platformType: Int): Boolean {
        return platformType == PlatformType.EMAIL
    }

    private fun createEmailWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        // The safe cast gives null when the unwrapped params are not EmailLoginParams, for example
        // plain LoginParams with type EMAIL. Content then falls back to "login".
        val emailLoginParams = loginParams.unwrap() as? EmailLoginParams
        return WebAuthConfig(
            baseUrl = "${ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl()}/universal/email/login?",
            redirectUri = LoginConstants.REDIRECT_URL,
            params = mutableMapOf(
                "app_id" to MetaDataProvider.appId,
                "locale" to LocaleUtils.convertToString(LocaleUtils.getLocale()),
                "source" to MetaDataProvider.channelSource.toString(),
                "content" to (emailLoginParams?.webTitle
                    ?: EmailLoginWebTitle.LOGIN.value)
            )
        )
    }

    /**
     * Takes no login params, so a pageTitle or any other per-login value does not reach the Garena
     * page's query parameters.
     */
    private fun createGarenaWebAuthConfig(): WebAuthConfig {
        return WebAuthConfig(
            baseUrl = LoginConstants.WEB_AUTH_URL,
            redirectUri = LoginConstants.REDIRECT_URL,
            params = mutableMapOf(
                "client_id" to MetaDataProvider.appId
                , "locale" to LocaleUtils.convertToString(LocaleUtils.getLocale())
            )
        )
    }
}
