/*
 * Configures the Garena OAuth web page with an authorization-code request and sends any download
 * started inside the web view to an external browser.
 */
package com.ixtefen.sdk.android.login.garena.ui

import android.content.Intent
import android.os.Bundle
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class GarenaAuthActivity : BaseGarenaLoginActivity() {

    /**
     * Read once when the activity instance is created, so both URLs below share the same host.
     */
    private val baseUrl = ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl()

    override fun createWebPageConfig(loginParams: LoginParams): LoginWebAuthActivity.WebPageConfig {
        return LoginWebAuthActivity.WebPageConfig(
            urlEmailAuth = "$baseUrl/universal/oauth?",
            urlOtherAuth = "$baseUrl/oauth/garena?",
            commonParams = mutableMapOf<String, String>().apply {
                put("redirect_uri", LoginConstants.REDIRECT_URL)
                // Asks for an authorization code, which the base class's authorize later pulls
                // from the "code=" part of the redirect URL.
                put("response_type", "code")
                put("client_id", MetaDataProvider.getAppId())
                put("locale", LocaleUtils.getLocaleStringForServer())
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered after super.onCreate; the browser is opened with the new-task flag, and a
        // null download URL throws at the !! assertion.
        binding.webview.setDownloadListener { url, _, _, _, _ ->
            this.openExternalBrowser(url!!, Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
