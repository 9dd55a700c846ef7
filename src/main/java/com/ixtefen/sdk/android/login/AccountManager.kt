package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.guest.GuestAccountManager
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events
import com.ixtefen.sdk.android.utils.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Coroutines launched here run in the scope passed in, which the public constructor takes from the
 * activity's lifecycle.
 */
class AccountManager private constructor(
    private val activity: Activity,
    coroutineScope: CoroutineScope
) : CoroutineScope by coroutineScope {
    constructor(activity: Activity) : this(activity, activity.getLifecycleScope())

    companion object {

        /**
         * Get the platform type of the active login token
         *
         * @return the platform type, or 0 if there is no active token
         */
        @JvmStatic
        val loginPlatformType: Int get() = getActiveToken()?.loginPlatform ?: PlatformType.UNKNOWN

        /**
         * Check if the login status is valid
         *
         * @return whether the user has valid logged in
         */
        @JvmStatic
        fun isLoggedIn(): Boolean {
            // Returns false when there is no active session, or when the session holds any status
            // other than TOKEN_AVAILABLE.
            return AccountManagerInternal.activeSession?.status == LoginSessionStatus.TOKEN_AVAILABLE
        }

        @JvmStatic
        fun getLastLoginRecord(): LoginToken? {
            val token = AccountManagerInternal.lastLoginToken
            // Returns null both when no token is stored and when the stored token is no longer
            // valid.
            return if (token?.isValid() == true) {
                token as LoginToken
            } else {
                null
            }
        }
    }

    private val loginAuthLauncher by lazy { LoginAuthLauncher(activity) }
    private val loginTokenVerifier by lazy { LoginTokenVerifier(activity, ::invalidSession) }
    private val guestAccountManager by lazy { GuestAccountManager(activity) }
    /**
     * The binder gets doLogin rather than login, so logins started during binding never send the
     * EventBus event.
     */
    private val accountBinder by lazy { AccountBinder(this, ::doLogin) }
    private val logoutHandler by lazy { LogoutHandler(activity, accountBinder) }

    /**
     *  Login with a simple login platform.
     *  To use a LoginScenario or other loginParams, see [AccountManager.login].
     */
    fun login(
        platformType: Int,
        listener: OnLoginListener
    ) {
        val loginParams = LoginParams(platformType)
        login(loginParams, listener)
    }

    fun login(loginParams: LoginParams, listener: OnLoginListener) {
        doLogin(loginParams, object : OnLoginListener {
            override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                if (status == LoginSessionStatus.TOKEN_AVAILABLE) {
                    // The event is sent before the caller's listener runs, and only for
                    // TOKEN_AVAILABLE.
                    EventBus.sendEvent(Events.LOGIN)
                }
                listener.onSessionStatusChanged(status, error)
            }
        })
    }

    /**
     * Get binding token with the login scenario equal to [LoginScenario.GUEST_SWAP]
     *
     * @param platformType the platform type that want login or bind.
     * @param callback callback for LoginToken result
     */
    fun getGuestBindingTokenV2(
        platformType: Int,
        callback: Callback<LoginToken>
    ) {
        val loginParams = LoginBindParams(platformType, LoginScenario.GUEST_SWAP)
        accountBinder.getBindingToken(loginParams, callback)
    }

    /**
     * Call this method to let SDK to build a relationship with current guest account and verified MSDK account
     *
     * @param listener listener for login result
     */
    fun onBindGuestSuccess(listener: OnLoginListener) {
        // Main.immediate runs the block at once when already on the main thread, rather than
        // posting it.
        launch(Dispatchers.Main.immediate) {
            when (val result = accountBinder.onBindGuestSuccess()) {
                is Result.Success -> {
                    // The local guest account is deleted only after the bind succeeds; on failure
                    // it is kept.
                    guestAccountManager.deleteAccount()
                    listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE, null)
                }
                is Result.Failure -> {
                    listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
                }
            }
        }
    }

    /**
     * Call this method to reset current session and token if bind guest failed
     */
    fun onBindGuestFailure() {
        accountBinder.clearGuestBindSession()
        logoutHandler.logoutThirdPartyPlatforms()
    }

    /**
     * Get platform binding information before launching actual login flow
     *
     * @param listener listener for platform binding information
     */
    fun getPlatformBindingInfo(listener: OnBindPlatformInfoListener) {
        accountBinder.getPlatformBindingInfo(listener)
    }

    /**
     * Get binding token with the login scenario equal to [LoginScenario.APP_PLATFORM_BIND]
     *
     * @param platformType the platform type that want login or bind.
     * @param callback callback for LoginToken result
     */
    fun getPlatformBindingToken(
        platformType: Int,
        callback: Callback<LoginToken>
    ) {
        val loginParams = LoginBindParams(platformType, LoginScenario.APP_PLATFORM_BIND)
        accountBinder.getBindingToken(loginParams, callback)
    }

    /**
     * Call this method to let SDK to build a relationship with current login account and verified AppPlatform account
     */
    fun onBindPlatformCompleted() {
        accountBinder.clearPlatformBindSession()
    }

    @Suppress("LongMethod")
    private fun doLogin(params: LoginParams, onLoginListener: OnLoginListener) {
        // Without a network the listener receives CLOSED_WITH_ERROR directly, with no OPENING
        // before it.
        if (!NetworkUtils.isNetworkConnected()) {
            onLoginListener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, CommonError.NETWORK_EXCEPTION)
            return
        }

        val sharedPref = LoginSharedPref.build(params)

        // an account swap must not reuse the stored token
        if (params is LoginScenarioCarrier && params.loginScenario == LoginScenario.ACCOUNT_SWAP) {
            sharedPref.saveToken(null)
        }

        // create a new session to handle the login
        val session = createSession(sharedPref, params)
        // Only plain LoginParams replace the active session; scenario-carrying params (binding,
        // swap) leave it untouched, so isLoggedIn and getLoginPlatformType keep reflecting the
        // current login.
        if (params !is LoginScenarioCarrier) {
            AccountManagerInternal.activeSession = session
        }

        // A reusable stored token is verified instead of opening the auth flow again; any other
        // status goes through startLogin.
        when (session.status) {
            LoginSessionStatus.TOKEN_AVAILABLE -> {
                loginTokenVerifier.verifyToken(session, params, onLoginListener)
            }
            else -> {
                startLogin(session, params, onLoginListener)
            }
        }
    }

    /**
     * Create a login session, reusing the stored token if it matches the platform and is still valid
     */
    private fun createSession(sharedPref: LoginSharedPref, params: LoginParams): LoginSession {
        // try to restore from stored token
        val lastToken = sharedPref.token.let {
            // A stored token is reused only if it belongs to the requested platform and is still
            // valid. A valid token from a different platform is ignored and a fresh login is
            // started.
            if (it != null && it.loginPlatform == params.platformType && it.isValid()) {
                it
            } else {
                null
            }
        }
        return LoginSession(lastToken)
    }

    private fun startLogin(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        // CREATED is reported as OPENING. Any other status is passed on unchanged, and the auth
        // flow is not launched for it.
        val status = if (session.status == LoginSessionStatus.CREATED) {
            LoginSessionStatus.OPENING
        } else {
            session.status
        }

        listener.onSessionStatusChanged(status)
        val delegateListener = object : OnLoginListener {
            override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                // Any error close invalidates the session before the caller hears of it, so no
                // half-open session survives a failed login. Only plain logins also log out locally.
                if (status == LoginSessionStatus.CLOSED_WITH_ERROR) {
                    if (loginParams is LoginScenarioCarrier) session.invalid() else invalidSession(session)
                }
                listener.onSessionStatusChanged(status, error)
            }
        }
        if (status == LoginSessionStatus.OPENING) {
            loginAuthLauncher.startLogin(session, loginParams, delegateListener)
        }
    }

    private fun invalidSession(session: LoginSession) {
        logoutHandler.logoutLocally()
        session.invalid()
    }

    fun logout(listener: OnLogoutListener) {
        logoutHandler.logout(listener, false)
    }

    fun logoutDirectly() {
        // Passes no listener, so nobody is notified of the outcome.
        logoutHandler.logout(null, true)
    }

    /**
     * Restore exist login
     *
     * @param callback callback for the login result
     */
    @JvmOverloads
    fun restoreLogin(
        callback: Callback<String> = Callback {
            /* no-op */
        }
    ) {
        launch(Dispatchers.Main.immediate) {
            // The device id is refreshed before the last login record is read and the login is
            // replayed.
            DeviceIdManager.refreshDeviceId()
            val loginToken = getLastLoginRecord()
            if (loginToken == null) {
                callback.onResult(Result.Failure(LoginError.INVALID_TOKEN withCauseMessage "There is no last login record"))
                return@launch
            }

            login(loginToken.loginPlatform, object : OnLoginListener {
                override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?) {
                    when (status) {
                        // Intermediate statuses are ignored, so the callback fires only for
                        // terminal statuses.
                        LoginSessionStatus.OPENING,
                        LoginSessionStatus.CREATED -> {
                            // no-op
                        }
                        LoginSessionStatus.TOKEN_AVAILABLE -> {
                            callback.onResult(Result.SUCCESS)
                        }
                        LoginSessionStatus.CLOSED_WITH_ERROR,
                        LoginSessionStatus.CLOSED,
                        LoginSessionStatus.INSPECTION_WITH_ERROR -> {
                            callback.onResult(
                                Result.Failure(
                                    (error ?: LoginError.LOGIN_FAILED) withCauseMessage error?.message.orEmpty()
                                )
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Find back the existed the guest account
     *
     * @param callback callback for the guest account info result
     */
    fun findBackGuest(callback: Callback<GuestAccount>) {
        val guestUID = getGuestUID()
        val guestPassword = getGuestPassword()
        // The stored credentials are returned only when both UID and password are non-empty;
        // otherwise the lookup is delegated.
        if (guestUID.isNotEmpty() && guestPassword.isNotEmpty()) {
            Logger.d("find back guest via cloud")
            callback.onResult(Result.Success(GuestAccount(guestUID, guestPassword)))
            return
        }
        guestAccountManager.findBackAccount(callback)
    }

    fun backupGuest(callback: Callback<GuestAccount>) {
        guestAccountManager.backupAccount(callback)
    }

    fun hasGuestAccount(): Boolean = guestAccountManager.hasGuestAccount()

    /**
     * If logged in with the guest platform, it logs out first
     */
    fun deleteGuest(): String {
        // Logs out first so the active login does not outlive the deleted account.
        if (loginPlatformType == PlatformType.GUEST) {
            logoutDirectly()
        }
        return guestAccountManager.deleteAccount()
    }

    fun getGuestUID(): String = guestAccountManager.getUID()

    fun getGuestPassword(): String = guestAccountManager.getPassword()

    /**
     * Returns an empty string when the platform has no token owner or no access token.
     */
    fun getPlatformAccessToken(platformType: Int): String = LoginHandlersFactory.getTokenOwner(activity, platformType)?.getAccessToken() ?: ""

    fun getAvailableLoginPlatforms(callback: Callback<List<Int>>) {
        AccountManagerInternal.getAvailableLoginPlatforms(activity, callback)
    }
}
