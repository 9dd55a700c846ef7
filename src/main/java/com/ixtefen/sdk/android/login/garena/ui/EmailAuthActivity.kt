/*
 * Configures the web page for email login: the page URL comes from the OAuth host, and the shared
 * parameters carry the app id, redirect URI, locale, channel source and a title taken from the
 * login params when they are email login params.
 */
package com.ixtefen.sdk.android.login.garena.ui

import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class EmailAuthActivity : BaseGarenaLoginActivity() {
    override fun createWebPageConfig(loginParams: LoginParams): LoginWebAuthActivity.WebPageConfig {
        val webTitle = retrieveWebTitle(loginParams)
        return LoginWebAuthActivity.WebPageConfig(
            urlEmailAuth = ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl() + "/universal/email/login?",
            urlOtherAuth = "",
            commonParams = mutableMapOf<String, String>().apply {
                put("app_id", MetaDataProvider.getAppId())
                put("redirect_uri", LoginConstants.REDIRECT_URL)
                put("locale", LocaleUtils.getLocaleStringForServer())
                put("source", MetaDataProvider.getChannelSource().toString())
                // Falls back to the LOGIN title when the params are not EmailLoginParams or carry
                // no webTitle.
                put("content", webTitle ?: EmailLoginWebTitle.LOGIN.value)
            },
            supportBackEvent = true,
            supportTitleEvent = true,
        )
    }

    /**
     * Unwraps the params and casts with as?, so any other params type gives null instead of
     * throwing.
     */
    private fun retrieveWebTitle(loginParams: LoginParams): String? {
        return (loginParams.unwrap() as? EmailLoginParams)?.webTitle
    }
}
