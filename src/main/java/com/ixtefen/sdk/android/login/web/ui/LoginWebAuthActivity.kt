package com.ixtefen.sdk.android.login.web.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.exts.requestActionBarOverlay
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.web.databinding.ActivityLoginWebAuthBinding
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.exts.loadUrlWithAutoSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hosts web login in a WebView and returns an AuthToken or an MSDKError through the activity
 * result. Callers decode that result with handleActivityResult.
 */
open class LoginWebAuthActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginWebAuthBinding
    private lateinit var webAuthConfig: WebAuthConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        // Kept ahead of super.onCreate and setContentView, since window features must be requested
        // before content is added.
        requestActionBarOverlay()
        super.onCreate(savedInstanceState)
        // Before Android 13 the untyped getter is used with a safe cast, so an extra of the wrong
        // type becomes null rather than throwing.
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
        // Returns before binding and webAuthConfig are initialized. onResult touches neither, so
        // finishing here is fine.
        if (params == null || authConfig == null) {
            onResult(Result.Failure(CommonError.INVALID_PARAMETERS))
            return
        }
        val webLoginParams = params
        webAuthConfig = authConfig
        binding = ActivityLoginWebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvBack.visibility = if (intent.getBooleanExtra(EXTRA_ENABLE_BACK_BUTTON, false)) View.VISIBLE else View.GONE
        binding.tvBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        binding.tvClose.visibility = if (intent.getBooleanExtra(EXTRA_ENABLE_CLOSE_BUTTON, false)) View.VISIBLE else View.GONE
        binding.tvClose.setOnClickListener {
            finish()
        }

        // The title only comes from params that unwrap to WebLoginParams. A null or empty title
        // hides the action bar instead.
        retrieveTitle(webLoginParams)?.takeIf { it.isNotEmpty() }?.let {
            title = it
        } ?: run {
            supportActionBar?.hide()
        }

        binding.webview.run {
            // Cache and cookies are wiped so each login starts without a previous web session.
            clearCache(true)
            CookieManagerCompat.removeAllCookies()
            interceptBackPressed(true)
            setDownloadListener { url, _, _, _, _ ->
                openExternalBrowser(url, Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            settings.builtInZoomControls = true
            webViewClient = buildWebViewClient(authConfig, object : LoginWebViewClient.Callback {
                override fun onReceivedError(error: MSDKError) {
                    onResult(Result.Failure(error))
                }

                override fun handleRedirectUri(url: String) {
                    handleRedirectUri(url, webLoginParams.platformType)
                }
            })
            // Main.immediate starts the load inside onCreate when already on the main thread. Only
            // a load failure finishes here; success is reported later through the redirect
            // callback.
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                this@run.loadUrlWithAutoSwitch(authConfig.buildAuthUrl(webLoginParams)).let {
                    if (it is Result.Failure) {
                        onResult(it)
                    }
                }
            }
        }
    }

    /**
     * Subclasses can override this to supply their own client.
     */
    protected open fun buildWebViewClient(webAuthConfig: WebAuthConfig, callback: LoginWebViewClient.Callback): LoginWebViewClient {
        return LoginWebViewClient(webAuthConfig, callback)
    }

    private fun handleRedirectUri(url: String, platformType: Int) {
        LoginWebRedirectUriParser(lifecycleScope).getToken(url, platformType) { result ->
            onResult(result)
        }
    }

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
        // Any failure uses RESULT_CANCELED with the error attached. handleActivityResult reads the
        // error back from that branch.
        setResult(if (result is Result.Failure) RESULT_CANCELED else RESULT_OK, data)
        finish()
    }

    private fun retrieveTitle(loginParams: LoginParams): String? = (loginParams.unwrap() as? WebLoginParams)?.pageTitle

    companion object {
        internal const val EXTRA_ENABLE_BACK_BUTTON = "EXTRA_ENABLE_BACK_BUTTON"
        internal const val EXTRA_ENABLE_CLOSE_BUTTON = "EXTRA_ENABLE_CLOSE_BUTTON"
        internal const val EXTRA_AUTH_CONFIG_KEY = "EXTRA_AUTH_CONFIG_KEY"

        /**
         * RESULT_OK without a readable token maps to INVALID_TOKEN. Any other code yields the
         * attached error, or USER_CANCELLED if there is none. For example, the close button calls
         * finish() without setResult, so Android reports RESULT_CANCELED with null data.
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
