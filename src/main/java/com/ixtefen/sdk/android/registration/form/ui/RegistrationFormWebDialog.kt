/*
 * Shows a web dialog that loads the game's registration form with the access token, region, app id
 * and locale as query parameters. It turns the page's exit signal into a RegistrationFormResult
 * for the callback. The page calls back through a RegistrationFormJsInterface, supplied by a
 * provider that is registered in JsInterfaceRegistry during setupWebView and removed on dismiss. A
 * clean exit fetches verification info again on the IO dispatcher before success is reported,
 * while a cancel reports the form as skipped.
 */
package com.ixtefen.sdk.android.registration.form.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.model.GameRequirementResponse
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.ui.WebViewErrorUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

internal class RegistrationFormWebDialog(
    private val activity: Activity,
    val region: String,
    private val locale: Locale,
    val gameRequirement: GameRequirementResponse,
    private val userVerificationInfo: UserVerificationInfoResponse,
    val callback: RegistrationFormCallback
) : BaseWebDialog(activity) {

    /**
     * Receives the page's exit. A nonempty errorMessage takes priority over both flags, so it
     * yields a JAVASCRIPT_ERROR failure even when hasIdentified is true.
     */
    private val jsCallback = object : JsCallback {
        override fun onExit(hasSkipped: Boolean, hasIdentified: Boolean, errorMessage: String) {
            if (errorMessage.isNotEmpty()) {
                callback.onResult(
                    Result.Failure(
                        CommonError.JAVASCRIPT_ERROR.withCauseMessage(errorMessage)
                    )
                )
                return
            }

            // Main.immediate makes callback.onResult run on the main thread once the IO work
            // returns.
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                val result = withContext(MSDKDispatchers.IO) {
                    // refresh the verification info before reporting the form result
                    when (val info = UserIdentificationApi.getUserVerificationInfo(region)) {
                        is Result.Failure -> return@withContext info
                        is Result.Success -> {
                            val finishedRequirement = gameRequirement.buildRequirement()
                            return@withContext Result.Success(
                                data = RegistrationFormResult(
                                    finishedRequirement,
                                    hasSkipped,
                                    hasIdentified,
                                    true,
                                )
                            )
                        }
                    }
                }
                callback.onResult(result)
            }

        }
    }

    /**
     * Builds the interface list whenever the registry asks, passing the registry's argument
     * through as the interface's first parameter.
     */
    private val provider = JsInterfaceRegistry.JsInterfaceProvider {
        return@JsInterfaceProvider listOf(
            RegistrationFormJsInterface(
                it,
                gameRequirement,
                region,
                jsCallback
            )
        )
    }

    interface JsCallback {
        fun onExit(hasSkipped: Boolean, hasIdentified: Boolean, errorMessage: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Touches outside the dialog and the back key no longer close it, so onCancel runs only
        // when cancel is called explicitly.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        setOnCancelListener {
            onCancel()
        }
    }

    override fun setupWebView() {
        // Registered before the base setup runs. Dismiss unregisters this same provider instance,
        // which keeps registrations paired.
        JsInterfaceRegistry.registerProvider(provider)

        super.setupWebView()

    }

    override fun createErrorUI(
        activity: Activity,
        webView: InternalWebView
    ): ErrorUI = WebViewErrorUI(activity, webView)

    /**
     * Every navigation the page starts opens in the external browser. Returning true stops the
     * WebView from loading it itself.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        activity.openExternalBrowser(url)
        return true
    }

    override fun show() {
        super.show()

        // Without an active token, access_token is sent as an empty string, not left out.
        val token = getActiveToken()?.accessToken.orEmpty()
        val appId = MetaDataProvider.appId
        val localeString = LocaleUtils.convertToString(locale)
        val params = mapOf(
            "access_token" to token,
            "region" to region,
            "app_id" to appId,
            "locale" to localeString,
        )

        // load the url
        webView.loadUrl(gameRequirement.webUrl + "?" + params.toUrlParams())
    }

    /**
     * Uses the identification status captured at construction, not refreshed as on the JavaScript
     * exit path. hasUserSkipped is forced to true.
     */
    private fun onCancel() {
        callback.onResult(
            Result.Success(
                data = RegistrationFormResult(
                    gameRequirement.buildRequirement(),
                    hasUserSkipped = true,
                    hasUserIdentified = userVerificationInfo.hasIdentified,
                    wasFormDisplayed = true,
                )
            )
        )
    }

    override fun dismiss() {
        super.dismiss()
        // Removed after the base dismiss so the page's interface stays registered until the dialog
        // is gone.
        JsInterfaceRegistry.unregisterProvider(provider)
    }

}
