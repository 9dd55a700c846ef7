/*
 * Runs a login inside a dedicated activity and returns the outcome to a Callback. login() puts the
 * LoginParams into the launch Intent and registers for the result through ActivityCompat. In
 * onCreate the activity reads the params back and gives them to LoginAuthManager. The manager
 * reports through the LoginAuthOwner methods getLoginParams and onResult. onResult packs either
 * the token or the error into the result Intent and finishes. The lambda in login() then unpacks
 * that Intent into a Result.
 */
package com.ixtefen.sdk.android.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.LoginAuthManager
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat

internal class LoginProxyActivity : AppCompatActivity(), LoginAuthHandler.LoginAuthOwner {

    companion object {

        /**
         * These extra keys are shared by login() and onResult. The writer and the reader must use
         * the same names.
         */
        private const val EXTRA_LOGIN_PARAMS_KEY = "EXTRA_LOGIN_PARAMS_KEY"
        private const val RESULT_TOKEN_KEY = "RESULT_TOKEN_KEY"
        private const val RESULT_ERROR = "RESULT_ERROR"

        fun login(
            activity: Activity,
            loginParams: LoginParams,
            callback: Callback<AuthToken>
        ) {
            val intent = Intent(activity, LoginProxyActivity::class.java).apply {
                putExtra(EXTRA_LOGIN_PARAMS_KEY, loginParams)
            }
            // RESULT_OK without a readable AuthToken extra becomes an INVALID_TOKEN failure. Any
            // other result code uses the MSDKError extra, or USER_CANCELLED if that extra is
            // missing.
            ActivityCompat.registerForActivityResult(activity, intent) { activityResult ->
                val result: Result<AuthToken> = if (activityResult.resultCode == Activity.RESULT_OK) {
                    activityResult.data?.let {
                        when {
                            // Android 13 and above uses the typed getter. Older versions use the
                            // deprecated untyped getter with a safe cast, so an extra of the wrong
                            // type yields null.
                            BuildEnv.Version.isAndroid13orAbove -> it.getSerializableExtra(
                                RESULT_TOKEN_KEY,
                                AuthToken::class.java
                            )
                            else -> @Suppress("DEPRECATION") it.getSerializableExtra(RESULT_TOKEN_KEY) as? AuthToken
                        }
                    }
                        ?.let { Result.Success(it) }
                        ?: Result.Failure(LoginError.INVALID_TOKEN)
                } else {
                    Result.Failure(
                        activityResult.data?.let {
                            when {
                                BuildEnv.Version.isAndroid13orAbove -> it.getSerializableExtra(
                                    RESULT_ERROR,
                                    MSDKError::class.java
                                )
                                else -> @Suppress("DEPRECATION") it.getSerializableExtra(RESULT_ERROR) as? MSDKError
                            }
                        }
                            ?: CommonError.USER_CANCELLED
                    )
                }
                callback.onResult(result)
            }.takeIf { it is Result.Failure }?.let { callback.onResult(it as Result.Failure) }
        }
    }

    /**
     * The manager is given this activity as its owner, which is how it reaches getLoginParams and
     * onResult.
     */
    private val authManager = LoginAuthManager(this)
    private val activityCompat = ActivityCompat(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(CookieManagerCompat.LifecycleObserver())
        // A back press goes to activityCompat.cancel() instead of the default back handling.
        onBackPressed {
            activityCompat.cancel()
        }
        // On recreation the manager restores its state rather than starting a second
        // authorization, and the params may be null here. On a fresh start without params, nothing
        // is started.
        getLoginParams().let { loginParams ->
            if (savedInstanceState != null) {
                authManager.onRestoreSavedInstanceState(loginParams)
            } else if (loginParams != null) {
                authManager.authorize(loginParams)
            }
        }
    }

    /**
     * Returns null when the Intent has no params or holds a different Parcelable type.
     */
    override fun getLoginParams(): LoginParams? = intent?.let {
        when {
            BuildEnv.Version.isAndroid13orAbove -> it.getParcelableExtra(
                EXTRA_LOGIN_PARAMS_KEY,
                LoginParams::class.java
            )
            else -> @Suppress("DEPRECATION") it.getParcelableExtra<Parcelable>(EXTRA_LOGIN_PARAMS_KEY) as? LoginParams
        }
    }

    /**
     * Success sends the token with RESULT_OK. Failure sends the error with RESULT_CANCELED, so
     * login() passes on that exact error rather than falling back to USER_CANCELLED.
     */
    override fun onResult(result: Result<AuthToken>) {
        Logger.d("Auth complete")
        val data = Intent().apply {
            when (result) {
                is Result.Success -> putExtra(RESULT_TOKEN_KEY, result.data)
                is Result.Failure -> putExtra(RESULT_ERROR, result.error)
            }
        }
        activityCompat.finish(
            ActivityResult(
                when (result) {
                    is Result.Success -> Activity.RESULT_OK
                    is Result.Failure -> Activity.RESULT_CANCELED
                },
                data
            )
        )
    }
}
