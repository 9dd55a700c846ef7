/*
 * Runs a web login inside an Activity: the launcher passes login parameters and an optional auth
 * config as intent extras, a WebView loads the login page, and a redirect to the redirect URI is
 * parsed into a token. LoginWebViewClient reports page errors and redirects through a Callback,
 * which routes them to onResult or authorize. Every outcome ends in onResult, which puts a token
 * or an error into the result intent and finishes the activity. On the launching side,
 * handleActivityResult reads that intent back into a Result. Subclasses can supply their own page,
 * client, redirect handling or request interception.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.exts.requestActionBarOverlay
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.LoginConstants.EXTRA_LOGIN_PARAMS_KEY
import com.ixtefen.sdk.android.login.LoginConstants.RESULT_ERROR
import com.ixtefen.sdk.android.login.LoginConstants.RESULT_TOKEN_KEY
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.garena.databinding.ActivityLoginWebAuthBinding
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.exts.loadUrlWithAutoSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class LoginWebAuthActivity : AppCompatActivity() {

    protected lateinit var binding: ActivityLoginWebAuthBinding
    /**
     * Holds either the launcher's config or one built from a subclass WebPageConfig, and is
     * assigned only after the parameter check passes.
     */
    private lateinit var webAuthConfig: WebAuthConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, ahead of any content view being set.
        requestActionBarOverlay()
        super.onCreate(savedInstanceState)
        // From Android 13 the typed getParcelableExtra is used; older releases use the untyped
        // form with a safe cast, so an extra of the wrong type yields null.
        val params = if (BuildEnv.Version.isAndroid13orAbove()) {
            intent.getParcelableExtra(EXTRA_LOGIN_PARAMS_KEY, LoginParams::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(EXTRA_LOGIN_PARAMS_KEY) as? LoginParams
        }
        val authConfig = if (BuildEnv.Version.isAndroid13orAbove()) {
            intent.getParcelableExtra(EXTRA_AUTH_CONFIG_KEY, WebAuthConfig::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(EXTRA_AUTH_CONFIG_KEY) as? WebAuthConfig
        }
        // Without an auth config a subclass may describe its page itself; that page is loaded
        // with its own parameters, as given.
        val pageConfig = if (params != null && authConfig == null) createWebPageConfig(params) else null
        // Fails with INVALID_PARAMETERS when the login params are missing, or when there is
        // neither an auth config nor a subclass page config; onResult finishes the activity before
        // any view is inflated.
        if (params == null || (authConfig == null && pageConfig == null)) {
            onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
            return
        }
        val webLoginParams = params
        // A page config is converted into a WebAuthConfig from its URL, redirect URL and params,
        // so the client receives the same type in both cases.
        webAuthConfig = authConfig ?: pageConfig!!.let { WebAuthConfig(it.url, it.redirectUrl, it.params) }
        binding = ActivityLoginWebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both buttons stay hidden unless the launcher set the matching boolean extra. Back goes
        // through the dispatcher, so registered back callbacks get the event. Close finishes
        // without setting a result, which handleActivityResult reports as USER_CANCELLED.
        binding.tvBack.visibility = if (intent.getBooleanExtra(EXTRA_ENABLE_BACK_BUTTON, false)) View.VISIBLE else View.GONE
        binding.tvBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        binding.tvClose.visibility = if (intent.getBooleanExtra(EXTRA_ENABLE_CLOSE_BUTTON, false)) View.VISIBLE else View.GONE
        binding.tvClose.setOnClickListener {
            finish()
        }

        // A title is found only when the unwrapped params are WebLoginParams; a missing or empty
        // title hides the action bar instead of showing a blank one.
        retrieveTitle(webLoginParams)?.takeIf { it.isNotEmpty() }?.let {
            title = it
        } ?: run {
            supportActionBar?.hide()
        }

        binding.webview.run {
            // Cache and cookies are cleared before the first load, so the page does not start from
            // a previous session's state.
            clearCache(true)
            CookieManagerCompat.removeAllCookies()
            interceptBackPressed(true)
            // Downloads are not handled inside the WebView; the URL is handed to an external
            // browser in a new task.
            setDownloadListener { url, _, _, _, _ ->
                openExternalBrowser(url, Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            settings.builtInZoomControls = true
            // The client's error reports end the activity as failures, and redirect URIs go to
            // authorize together with the params' platform type.
            webViewClient = buildWebViewClient(webAuthConfig, object : LoginWebViewClient.Callback {
                override fun onReceivedError(error: MSDKError) {
                    onResult(Result.Failure(error))
                }

                override fun handleRedirectUri(url: String) {
                    authorize(url, webLoginParams.platformType)
                }

                override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? =
                    this@LoginWebAuthActivity.shouldInterceptRequest(view, url)
            })
            // Runs in lifecycleScope on Main.immediate, so it starts at once when already on the
            // main thread and is cancelled with the activity. With an auth config, the URL is
            // built from the login params; otherwise it is the page URL followed by its params
            // from toUrlParams.
            this@LoginWebAuthActivity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                val url = authConfig?.buildAuthUrl(webLoginParams) ?: pageConfig!!.let { it.url + it.params.toUrlParams() }
                // Only a failed load ends the activity here; after a successful load the page
                // drives the flow.
                this@run.loadUrlWithAutoSwitch(url).let {
                    if (it is Result.Failure) {
                        onResult(it)
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses that need a different client; the default passes the config and callback
     * through unchanged.
     */
    protected open fun buildWebViewClient(webAuthConfig: WebAuthConfig, callback: LoginWebViewClient.Callback): LoginWebViewClient {
        return LoginWebViewClient(webAuthConfig, callback)
    }

    /**
     * Describes the page to load when the launcher gave no auth config; null means there is none.
     */
    protected open fun createWebPageConfig(loginParams: LoginParams): WebPageConfig? = null

    /**
     * Handles the redirect the page made to the redirect URI.
     */
    protected open fun authorize(url: String, platformType: Int) {
        // The default parses the redirect and finishes with the result. An override that skips
        // this must call onResult itself, or the activity stays open.
        handleRedirectUri(url, platformType)
    }

    /**
     * Lets a subclass watch the page's requests; null lets the WebView load them itself.
     */
    open fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? = null

    private fun handleRedirectUri(url: String, platformType: Int) {
        // A new parser is created for each redirect and given lifecycleScope. Its result, whether
        // success or failure, ends the activity through onResult.
        LoginWebRedirectUriParser(lifecycleScope).getToken(url, platformType) { result ->
            onResult(result)
        }
    }

    /**
     * Shortcut for callers that only have an error; it is reported as a failure.
     */
    protected fun onResult(error: MSDKError) = onResult(Result.Failure(error))

    protected fun onResult(result: Result<AuthToken>) {
        val data = Intent().apply {
            when (result) {
                is Result.Success -> {
                    // return token to parent if success
                    putExtra(RESULT_TOKEN_KEY, result.data)
                }
                is Result.Failure -> {
                    // return error to parent if failure
                    putExtra(RESULT_ERROR, result.error)
                }
            }
        }
        // Every failure maps to RESULT_CANCELED with the error under RESULT_ERROR, and success
        // maps to RESULT_OK with the token under RESULT_TOKEN_KEY. handleActivityResult relies on
        // this pairing of code and key.
        setResult(if (result is Result.Failure) RESULT_CANCELED else RESULT_OK, data)
        finish()
    }

    private fun retrieveTitle(loginParams: LoginParams): String? = (loginParams.unwrap() as? WebLoginParams)?.pageTitle

    /**
     * A page a subclass loads itself: [url] followed by [params], and [redirectUrl] that ends it.
     */
    class WebPageConfig(
        val url: String,
        val redirectUrl: String,
        val params: Map<String, String>,
        val hasCrossPageView: Boolean = false,
        val disableTermsNotice: Boolean = false,
    ) {
        /**
         * Builds a config from urlEmailAuth and commonParams, with LoginConstants.REDIRECT_URL as
         * the redirect.
         */
        companion object {
            /**
             * The page of the e-mail/Garena activities: they load [urlEmailAuth] and are redirected
             * to the SDK's redirect URI.
             */
            operator fun invoke(
                urlEmailAuth: String,
                urlOtherAuth: String,
                commonParams: Map<String, String>,
                supportBackEvent: Boolean = false,
                supportTitleEvent: Boolean = false,
            ): WebPageConfig = WebPageConfig(urlEmailAuth, LoginConstants.REDIRECT_URL, commonParams)
        }
    }

    companion object {
        internal const val EXTRA_ENABLE_BACK_BUTTON = "EXTRA_ENABLE_BACK_BUTTON"
        internal const val EXTRA_ENABLE_CLOSE_BUTTON = "EXTRA_ENABLE_CLOSE_BUTTON"
        internal const val EXTRA_AUTH_CONFIG_KEY = "EXTRA_AUTH_CONFIG_KEY"

        /**
         * Turns this activity's result back into a Result for the launcher. RESULT_OK without a
         * readable AuthToken extra gives INVALID_TOKEN. Any other code gives the stored MSDKError,
         * or USER_CANCELLED when there is no data, as when the close button finishes without a
         * result.
         */
        fun handleActivityResult(result: ActivityResult): Result<AuthToken> {
            return when (result.resultCode) {
                RESULT_OK -> {
                    // Authenticate success
                    result.data?.let { data ->
                        if (BuildEnv.Version.isAndroid13orAbove()) {
                            data.getSerializableExtra(RESULT_TOKEN_KEY, AuthToken::class.java)
                        } else {
                            data.getSerializableExtra(RESULT_TOKEN_KEY) as? AuthToken
                        }
                    }?.let {
                        Result.Success(it)
                    } ?: Result.Failure(LoginError.INVALID_TOKEN)
                }
                // Authenticate failed or cancelled
                else -> {
                    val error = result.data?.let { data ->
                        if (BuildEnv.Version.isAndroid13orAbove()) {
                            data.getSerializableExtra(RESULT_ERROR, MSDKError::class.java)
                        } else {
                            data.getSerializableExtra(RESULT_ERROR) as? MSDKError
                        }
                    }
                    Result.Failure(error ?: CommonError.USER_CANCELLED)
                }
            }
        }
    }
}
