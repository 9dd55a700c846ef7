/*
 * Keeps a login AuthToken as Gson JSON under one prefixed key in a SharedPrefStorage file, and the
 * file it uses depends on the login scenario. The build factories pick that file. The token getter
 * reads and parses the entry, and saveToken writes or removes it. Every plain Storage call is
 * forwarded unchanged to the same delegate, so token entries and raw entries share one file.
 */
package com.ixtefen.sdk.android.login.storage

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier
import com.ixtefen.sdk.android.storage.SharedPrefStorage
import com.ixtefen.sdk.android.storage.Storage

internal class LoginSharedPref private constructor(sharePrefFileName: String) : Storage {
    private val delegate = SharedPrefStorage(sharePrefFileName)

    companion object {
        // These names are computed getters, so the MSDK storage prefix is read each time a name is
        // used rather than once when the class loads.
        private val DEFAULT_FILE_NAME get() = "${MSDK.getStorageNamePrefix()}.token_cache"

        private val BIND_CACHE_FILE_NAME get() = "${MSDK.getStorageNamePrefix()}.bind_token"

        private val PLATFORM_BIND_CACHE_FILE_NAME get() = "${MSDK.getStorageNamePrefix()}.app_platform_bind_token"

        private val ACCOUNT_SWAP_CACHE_FILE_NAME get() = "${MSDK.getStorageNamePrefix()}.account_swap_token"

        private val TOKEN_KEY get() = "${MSDK.getStorageNamePrefix()}.token"

        // NORMAL and GUEST_SWAP share the bind_token file. This `when` is an exhaustive
        // expression, so a new LoginScenario value will not compile until it is mapped to a file.
        fun build(loginScenario: LoginScenario): LoginSharedPref = when (loginScenario) {
            LoginScenario.NORMAL, LoginScenario.GUEST_SWAP -> LoginSharedPref(BIND_CACHE_FILE_NAME)
            LoginScenario.APP_PLATFORM_BIND -> LoginSharedPref(PLATFORM_BIND_CACHE_FILE_NAME)
            LoginScenario.ACCOUNT_SWAP -> LoginSharedPref(ACCOUNT_SWAP_CACHE_FILE_NAME)
        }

        // Any params that are not a LoginScenarioCarrier, including the null default, go to
        // token_cache, which is a different file from every scenario file.
        fun build(loginParams: LoginParams? = null): LoginSharedPref = when (loginParams) {
            is LoginScenarioCarrier -> build(loginParams.loginScenario)
            else -> LoginSharedPref(DEFAULT_FILE_NAME)
        }
    }

    val token: AuthToken?
        get() {
        val gson = GsonFactory.gson
        val json = read(TOKEN_KEY)
        // A missing or unparsable cache entry is treated as no token
        val token = if (json.isNullOrEmpty()) {
            null
        } else {
            try {
                gson.fromJson(json, AuthToken::class.java)
            } catch (e: Exception) {
                null
            }
        }
        // A parsed token is passed through updateFromV4Cache before it is returned. A null result
        // skips that call and stays null.
        return token?.updateFromV4Cache()
    }

    /**
     * A null token deletes the key instead of storing empty JSON, so the getter then reports no
     * token.
     */
    fun saveToken(token: AuthToken?) {
        when (token) {
            null -> delete(TOKEN_KEY)
            else -> write(TOKEN_KEY, GsonFactory.gson.toJsonOrEmpty(token))
        }
    }

    /**
     * The token lives under TOKEN_KEY in this delegate file, so clear() also removes it.
     */
    override fun clear() = delegate.clear()

    override fun delete(vararg keys: String) = delegate.delete(*keys)

    override fun read(key: String) = delegate.read(key)

    override fun read() = delegate.read()

    override fun write(key: String, value: String) = delegate.write(key, value)

    override fun write(map: Map<String, String>) = delegate.write(map)
}
