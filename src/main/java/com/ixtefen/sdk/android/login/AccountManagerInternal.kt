/*
 * Keeps the in-memory login session and stores the last login token and the account-swap token
 * through LoginSharedPref, alongside guest cookie and UID access. clearLoginSession invalidates
 * the session, erases the saved token and clears guest cookies. getAvailableLoginPlatforms fetches
 * the server's platform list on the IO dispatcher and keeps only the ids that some registered
 * LoginComponent matches. It reports failure if none remain and delivers the result to the
 * callback on the main dispatcher inside the activity's lifecycle scope.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.guest.storage.GuestCookieStorage
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object AccountManagerInternal {

    /**
     * Volatile so that a session assigned on one thread is seen by readers on other threads, such
     * as getActiveToken.
     */
    @Volatile
    var activeSession: LoginSession? = null

    internal fun notifyLogoutSuccess() {
        EventBus.sendEvent(Events.LOGOUT)
    }

    internal fun clearLoginSession() {
        // The old session is marked invalid before the reference is dropped, so code still holding
        // it does not keep using it as live.
        activeSession?.invalid()
        activeSession = null
        saveLastLoginToken(null)
        GuestCookieStorage().clearCookies()
    }

    /**
     * Read from LoginSharedPref on each access rather than held in memory like activeSession.
     */
    internal val lastLoginToken: AuthToken?
        get() {
        return LoginSharedPref.build().token
    }

    fun saveLastLoginToken(authToken: AuthToken?) {
        LoginSharedPref.build().saveToken(authToken)
    }

    fun getGuestUIDIfLogin(): String? {
        // Gives the stored guest UID only while the current login platform is GUEST, and null for
        // any other platform.
        return if (AccountManager.loginPlatformType == PlatformType.GUEST) {
            GuestSharedPrefStorage().UID
        } else {
            null
        }
    }

    // account swap
    fun clearSwapSession() {
        // Account-swap tokens are kept under the ACCOUNT_SWAP scenario, apart from the default
        // token that clearLoginSession erases.
        LoginSharedPref.build(LoginScenario.ACCOUNT_SWAP).saveToken(null)
    }

    fun getSwapToken(): AuthToken? {
        return LoginSharedPref.build(LoginScenario.ACCOUNT_SWAP).token
    }

    /**
     * Asks the server what it knows of [accessToken]: its open id, platform and expiry.
     */
    suspend fun inspectToken(accessToken: String): Result<AuthTokenResponse> = LoginApi.inspectToken(accessToken)

    fun getAvailableLoginPlatforms(activity: Activity, callback: Callback<List<Int>>) {

        // 1.remote call get whitelist
        // 2.filter with registry(login components)

        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {

            // The network call runs on the IO dispatcher; execution resumes on the main dispatcher
            // for filtering and the callback.
            val fetched: Result<List<Int>> = withContext(MSDKDispatchers.IO) {
                LoginApi.getAvailableLoginPlatforms()
            }
            val filtered: Result<List<Int>> = when (fetched) {
                is Result.Success -> {
                    val platforms = fetched.data
                    Logger.i("fetched platform list $platforms")
                    // For example, if the server returns [1, 2, 5] and only the registered
                    // components match 1 and 5, the result is [1, 5].
                    val loginComponents = ComponentLoader.getComponents(LoginComponent::class)
                    Result.Success(platforms.filter { platform ->
                        loginComponents.any { component -> component.match(platform) }
                    })
                }
                is Result.Failure -> fetched
            }
            val result: Result<List<Int>> = when (filtered) {
                is Result.Success -> {
                    val platforms = filtered.data
                    Logger.i("filtered platform list $platforms")
                    // An empty list after filtering becomes an INVALID_PARAMETERS failure, so a
                    // Success passed to the callback always has at least one platform.
                    if (platforms.isNotEmpty()) {
                        Result.Success(platforms)
                    } else {
                        Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("platform list is empty"))
                    }
                }
                is Result.Failure -> filtered
            }

            callback.onResult(result)
        }

    }
}
