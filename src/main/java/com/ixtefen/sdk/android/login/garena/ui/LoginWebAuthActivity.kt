/*
 * Hosts a WebView login page and turns its OAuth redirect into an AuthToken returned as an
 * activity result. onCreate reads LoginParams from the intent, asks the subclass for a
 * WebPageConfig, and loads the auth URL with a scenario-dependent query. The WebViewClient catches
 * the redirect and hands it to authorize, which exchanges the code through GarenaAuthHandler.
 * Every outcome goes through onResult, which packs a token or an error into the result intent and
 * finishes. handleActivityResult decodes that intent on the caller's side, so both ends must use
 * the same keys.
 */
package com.ixtefen.sdk.android.login.garena.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.asMutableMap
import com.ixtefen.sdk.android.exts.loadUrlWithAutoSwitch
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.garena.GarenaAuthHandler
import com.ixtefen.sdk.android.login.garena.databinding.ActivityLoginWebAuthBinding
import com.ixtefen.sdk.android.login.garena.model.GarenaLoginParams
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.webview.WebViewCore
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Displays a web page to authenticate the account.
 */
internal abstract class LoginWebAuthActivity : AppCompatActivity() {

    /**
     * authParams are URL-encoded and appended straight after oauthUrl with no separator inserted,
     * so oauthUrl must already end where the query starts. An empty oauthRedirectUrl falls back to
     * LoginConstants.REDIRECT_URL.
     */
    protected class WebPageConfig(
        /** Platform type used when exchanging the authorization code. */
        val platformType: Int,
        val oauthUrl: String,
        val oauthRedirectUrl: String,
        val authParams: Map<String, String>,
        val enableBackButton: Boolean = false,
        val enableCloseButton: Boolean = false,
    )

    companion object {
        /**
         * These keys are shared by onResult, which writes the extras, and handleActivityResult,
         * which reads them back.
         */
        private const val RESULT_TOKEN_KEY = "RESULT_TOKEN_KEY"
        private const val RESULT_ERROR = "RESULT_ERROR"

        /**
         * RESULT_OK with a readable token gives Success, and RESULT_OK without one gives
         * INVALID_TOKEN. Any other result code yields the stored error, or USER_CANCELLED when
         * there is none.
         */
        fun handleActivityResult(result: ActivityResult): Result<AuthToken> {
            return if (result.resultCode == Activity.RESULT_OK) {
                val token = when {
                    // From API 33 the typed overload is used, and older versions use the
                    // deprecated call with a safe cast.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        result.data?.getSerializableExtra(
                            RESULT_TOKEN_KEY,
                            AuthToken::class.java
                        )
                    }

                    else -> {
                        @Suppress("DEPRECATION")
                        result.data?.getSerializableExtra(RESULT_TOKEN_KEY) as? AuthToken
                    }
                }
                when {
                    token != null -> Result.Success(token)
                    else -> Result.Failure(LoginError.INVALID_TOKEN)
                }
            } else {
                val error = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        result.data?.getSerializableExtra(
                            RESULT_ERROR,
                            MSDKError::class.java
                        )
                    }

                    else -> {
                        @Suppress("DEPRECATION")
                        result.data?.getSerializableExtra(RESULT_ERROR) as? MSDKError
                    }
                } ?: CommonError.USER_CANCELLED
                Result.Failure(error)
            }
        }
    }

    /**
     * Protected so subclasses can reach the inflated views.
     */
    protected lateinit var binding: ActivityLoginWebAuthBinding

    /**
     * Assigned in onCreate before the WebViewClient is attached, because the client's redirect
     * check reads it.
     */
    private lateinit var webPageConfig: WebPageConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing or wrongly typed params finish the activity at once with INVALID_PARAMETERS,
        // before any layout is set.
        val loginParams = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                intent.getParcelableExtra("EXTRA_LOGIN_PARAMS_KEY", LoginParams::class.java)

            else ->
                @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>("EXTRA_LOGIN_PARAMS_KEY") as? LoginParams
        } ?: return onResult(CommonError.INVALID_PARAMETERS)

        val scenario = LoginScenario.from(loginParams)
        // Decides below whether the page is asked to create a grant or to use an existing one.
        val isNormalLoginScenario = scenario == LoginScenario.NORMAL

        binding = ActivityLoginWebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        webPageConfig = createWebPageConfig(loginParams)

        binding.tvBack.visibility = if (webPageConfig.enableBackButton) View.VISIBLE else View.GONE
        binding.tvBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        binding.tvClose.visibility = if (webPageConfig.enableCloseButton) View.VISIBLE else View.GONE
        binding.tvClose.setOnClickListener {
            finish()
        }

        val title = retrieveTitle(loginParams)
        if (!title.isNullOrEmpty()) {
            setTitle(title)
        } else {
            supportActionBar?.hide()
        }

        val webview = binding.webview

        // Clearing the cache and cookies means no earlier session is reused on the login page.
        webview.clearCache(true)
        CookieManagerCompat.removeAllCookies()

        webview.interceptBackPressed(true)

        with(webview.settings) {
            setBuiltInZoomControls(true)
        }
        webview.webViewClient = object : WebViewClient() {

            // Only failures of the main page end the login with an error. Failed subresources such
            // as images are ignored.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.isForMainFrame) {
                        onResult(LoginError.ACCESS_TOKEN_EXCHANGE_FAILED)
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The configured redirect is used unless it is empty, in which case the default
                // constant is used.
                val redirectUrl = when {
                    webPageConfig.oauthRedirectUrl.isEmpty() -> LoginConstants.REDIRECT_URL
                    else -> webPageConfig.oauthRedirectUrl
                }
                // A URL containing either the default or the configured redirect is consumed by
                // authorize, and true stops the WebView from loading it. Every other URL loads
                // normally.
                return when {
                    url.contains(LoginConstants.REDIRECT_URL) -> {
                        authorize(url)
                        true
                    }
                    url.contains(redirectUrl) -> {
                        authorize(url)
                        true
                    }
                    else -> {
                        super.shouldOverrideUrlLoading(view, url)
                    }
                }
            }
        }

        try {
            val data = webPageConfig.authParams.asMutableMap()

            // The normal scenario sends create_grant=true. Any other scenario sends
            // create_grant=false together with grant=true.
            if (isNormalLoginScenario) {
                data["create_grant"] = "true"
            } else {
                data["create_grant"] = "false"
                data["grant"] = "true"
            }

            data["login_scenario"] = scenario.value

            // The load suspends inside the lifecycle scope. Only a failure result ends the
            // activity, and on success the page stays up for the user.
            lifecycleScope.launch {
                val loadResult = webview.loadUrlWithAutoSwitch(
                    webPageConfig.oauthUrl + data.convertToString()
                )
                if (loadResult is Result.Failure) {
                    onResult(loadResult)
                }
            }

        } catch (e: UnsupportedEncodingException) {
            Logger.e(e)
            onResult(CommonError.INVALID_PARAMETERS)
        }
    }

    /**
     * Joins the entries in the map's iteration order as encoded key=value pairs. For example,
     * {a="1 2", b="x"} becomes "a=1+2&b=x", because URLEncoder turns spaces into '+'. An empty map
     * gives "".
     */
    private fun Map<String, String>.convertToString(): String {
        val sb = StringBuilder()
        val iter = iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            sb.append(URLEncoder.encode(entry.key, "UTF-8"))
            sb.append("=")
            sb.append(URLEncoder.encode(entry.value, "UTF-8"))
            if (iter.hasNext()) {
                sb.append("&")
            }
        }
        return sb.toString()
    }

    /**
     * The code is everything after the first "code=" to the end of the URL. For example,
     * "...?code=abc&state=1" yields "abc&state=1". An empty code falls through to the error
     * handling.
     */
    private fun authorize(url: String) {
        val searchString = "code="
        val codeIndex = url.indexOf(searchString)
        if (codeIndex != -1) {
            val code = url.substring(codeIndex + searchString.length)
            if (code.isNotEmpty()) {
                Logger.d("onAuthSuccess-user")
                // The exchange runs in the lifecycle scope, and its callback finishes the activity
                // with the token or the error.
                lifecycleScope.launch(Dispatchers.Main.immediate) {
                    GarenaAuthHandler.exchangeGarenaToken(
                        code,
                        webPageConfig.platformType,
                        Callback { result ->
                            onResult(result)
                        }
                    )
                }
                return
            }
        }
        Logger.w("onAuthFailed-failed")
        // The error text also runs to the end of the URL, so only a trailing "error=access_denied"
        // maps to USER_BANNED. "error=access_denied&x=1" ends as UNKNOWN_ERROR.
        val errorIndex = url.indexOf("error=")
        if (errorIndex >= 0) {
            val error = url.substring(errorIndex +  "error=".length)
            if (error == "access_denied") {
                onResult(LoginError.USER_BANNED)
                return
            }
        }
        onResult(CommonError.UNKNOWN_ERROR)
    }

    private fun onResult(error: MSDKError) {
        onResult(Result.Failure(error))
    }

    /**
     * Success sets RESULT_OK with the token, and failure sets RESULT_CANCELED with the error. Both
     * are stored as Serializable extras under the companion keys.
     */
    private fun onResult(result: Result<AuthToken>) {
        val intent = Intent()
        when (result) {
            is Result.Success -> intent.putExtra(RESULT_TOKEN_KEY, result.data as Serializable)
            is Result.Failure -> intent.putExtra(RESULT_ERROR, result.error as Serializable)
        }
        setResult(if (result is Result.Failure) Activity.RESULT_CANCELED else Activity.RESULT_OK, intent)

        finish()
    }

    /**
     * The title is set only when the unwrapped params are GarenaLoginParams. Otherwise it is null,
     * and onCreate hides the action bar.
     */
    private fun retrieveTitle(loginParams: LoginParams): String? {
        return (loginParams.unwrap() as? GarenaLoginParams)?.pageTitle
    }

    /**
     * Called once in onCreate after the params are read. Its result fixes the URLs, the query and
     * which buttons are shown.
     */
    protected abstract fun createWebPageConfig(loginParams: LoginParams): WebPageConfig
}
