/*
 * Bridges a web registration form to native code under the JavaScript name given by `name`. The
 * page calls getRequirement with a message id and a callback function name. The bridge loads user
 * verification info for the region off the main thread and answers through JsCallback with either
 * the combined requirement or an error object. onExit closes the window and then passes the page's
 * exit flags and message to the dialog callback.
 */
package com.ixtefen.sdk.android.registration.form.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.registration.form.jsInterface.model.RegistrationRequirement
import com.ixtefen.sdk.android.registration.form.ui.RegistrationFormWebDialog
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.model.BaseGameRequirementResponse
import com.ixtefen.sdk.android.webview.InternalWebView
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RegistrationFormJsInterface(
    private val webView: InternalWebView,
    private val gameRequirement: BaseGameRequirementResponse,
    private val region: String,
    private val callback: RegistrationFormWebDialog.JsCallback
) : JsInterface {
    override val name: String = "msdkRegistrationForm"

    @JavascriptInterface
    fun getRequirement(messageId: String, callbackFunctionName: String) {
        // Without a lifecycle scope the request is dropped and the page never gets a reply for
        // this messageId.
        val scope = webView.lifecycleScope ?: return
        scope.launch(Dispatchers.Main.immediate) {
            // The call runs on the IO dispatcher, and the result is handled back on Main before
            // JsCallback touches the web view.
            val result = withContext(MSDKDispatchers.IO) {
                UserIdentificationApi.Companion.getUserVerificationInfo(region)
            }

            when (result) {
                is Result.Success -> {
                    JsCallback(webView, callbackFunctionName, messageId).onResult(
                        RegistrationRequirement(gameRequirement, result.data)
                    )
                }
                is Result.Failure -> {
                    JsCallback(webView, callbackFunctionName, messageId).onResult(
                        RegistrationRequirementError()
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun onExit(hasSkipped: Boolean, hasIdentified: Boolean, errorMessage: String) {
        // JavascriptInterface methods are called on a background thread, so the window is closed
        // on the view's thread before the callback runs.
        webView.post {
            webView.closeWindow()
            callback.onExit(hasSkipped, hasIdentified, errorMessage)
        }
    }

    /**
     * Any failure, whatever its cause, reaches the page as the same error value, "error_server".
     */
    private class RegistrationRequirementError(
        @SerializedName("error") var error: String = "error_server"
    )
}
