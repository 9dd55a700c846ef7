package com.ixtefen.sdk.android.user.account.security

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.user.account.security.api.AccountSecurityVerifierApi
import com.ixtefen.sdk.android.user.account.security.model.Credential
import com.ixtefen.sdk.android.user.account.security.model.OTPRecipient
import com.ixtefen.sdk.android.user.account.security.model.SecurityVerifierBindInfo
import com.ixtefen.sdk.android.user.account.security.model.SwapTokenInfo
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.exts.unwrap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds an e-mail or mobile to the logged-in account, unbinds or rebinds it, and swaps to the
 * account that owns a verified recipient.
 *
 * A bind, unbind or rebind request gives a verifier token; the OTP that confirms the request is
 * sent and verified with it. A rebind needs a verified identity first: an OTP to a bound recipient
 * or the secondary password. The tokens stay inside the SDK, for the logged-in account only, and
 * are dropped on logout. Every callback is called once, on the main thread.
 */
object AccountSecurityVerifierManager {

    /**
     * The tokens the server gave the account of [openId].
     */
    private class VerifierState(val openId: String) {
        var verifierToken: String? = null
        var identityToken: String? = null
        var swapTokenInfo: SwapTokenInfo? = null
    }

    @Volatile
    private var state: VerifierState? = null

    init {
        EventBus.register(object : EventBus.Observer {
            override fun onEvent(event: Int): EventBus.EventResult {
                if (event == Events.LOGOUT) {
                    state = null
                }
                return EventBus.EventResult.CONTINUE
            }
        })
    }

    /**
     * The state of the account of [token]; another account's state is dropped.
     */
    private fun stateOf(token: AuthToken?): VerifierState {
        val openId = token?.openId.orEmpty()
        return state?.takeIf { it.openId == openId } ?: VerifierState(openId).also { state = it }
    }

    /**
     * Runs [request] off the main thread with the logged-in account's token and state, then hands
     * its result to [callback] on the main thread. Without a login the callback gets INVALID_TOKEN
     * and nothing is sent.
     */
    private fun <T> launchWithLogin(
        activity: Activity,
        callback: Callback<T>,
        request: suspend (accessToken: String, state: VerifierState) -> Result<T>,
    ) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val token = getActiveToken()
            val result = if (token == null) {
                Result.Failure(LoginError.INVALID_TOKEN)
            } else {
                val verifierState = stateOf(token)
                withContext(MSDKDispatchers.IO) { request(token.accessToken, verifierState) }
            }
            callback.onResult(result)
        }
    }

    @JvmStatic
    fun getBindInfo(activity: Activity, callback: Callback<SecurityVerifierBindInfo>) {
        launchWithLogin(activity, callback) { accessToken, _ ->
            when (val result = AccountSecurityVerifierApi.call { getBindInfo(accessToken = accessToken) }) {
                is Result.Success -> Result.Success(result.data.toBindInfo())
                is Result.Failure -> result
            }
        }
    }

    /**
     * Sends an OTP to [recipient]: the target of the created request, or, with none created, a
     * bound recipient to verify the identity with.
     */
    @JvmStatic
    fun getBindAccountOTP(
        activity: Activity,
        countryCode: String?,
        locale: Locale,
        recipient: OTPRecipient,
        callback: Callback<String>,
    ) {
        launchWithLogin(activity, callback) { accessToken, state ->
            AccountSecurityVerifierApi.call {
                sendOtp(
                    accessToken = accessToken,
                    recipientType = recipient.type,
                    recipient = recipient.value,
                    countryCode = countryCode,
                    locale = LocaleUtils.convertToString(locale),
                    verifierToken = state.verifierToken,
                )
            }.toSuccess()
        }
    }

    /**
     * Completes the created request with the OTP sent to [recipient].
     */
    @JvmStatic
    fun verifyBindAccountOTP(activity: Activity, otp: String, recipient: OTPRecipient, callback: Callback<String>) {
        launchWithLogin(activity, callback) { accessToken, state ->
            val verifierToken = state.verifierToken
                ?: return@launchWithLogin Result.Failure(AccountSecurityError.INVALID_VERIFIER_TOKEN)
            AccountSecurityVerifierApi.call {
                verifyOtp(
                    accessToken = accessToken,
                    verifierToken = verifierToken,
                    recipientType = recipient.type,
                    recipient = recipient.value,
                    otp = otp,
                )
            }.also {
                // The request is done: its tokens can't serve another one.
                if (it is Result.Success) {
                    state.verifierToken = null
                    state.identityToken = null
                }
            }.toSuccess()
        }
    }

    /**
     * [password] confirms the request: the account's secondary password, or the one it gets if it
     * has none yet.
     */
    @JvmStatic
    fun createBindRequest(activity: Activity, recipient: OTPRecipient, password: String, callback: Callback<String>) {
        launchWithLogin(activity, callback) { accessToken, state ->
            AccountSecurityVerifierApi.call {
                createBindRequest(
                    accessToken = accessToken,
                    recipientType = recipient.type,
                    recipient = recipient.value,
                    password = password,
                )
            }.also { if (it is Result.Success) state.verifierToken = it.data.verifierToken }.toSuccess()
        }
    }

    @JvmStatic
    fun createUnbindRequest(activity: Activity, callback: Callback<String>) {
        launchWithLogin(activity, callback) { accessToken, state ->
            AccountSecurityVerifierApi.call {
                createUnbindRequest(accessToken = accessToken, identityToken = state.identityToken)
            }.also { if (it is Result.Success) state.verifierToken = it.data.verifierToken }.toSuccess()
        }
    }

    /**
     * Cancels the created or pending request.
     */
    @JvmStatic
    fun cancelRequest(activity: Activity, callback: Callback<String>) {
        launchWithLogin(activity, callback) { accessToken, state ->
            AccountSecurityVerifierApi.call { cancelRequest(accessToken = accessToken) }.also {
                if (it is Result.Success) {
                    state.verifierToken = null
                    state.identityToken = null
                }
            }.toSuccess()
        }
    }

    /**
     * Verifies the identity with the OTP sent to the bound [recipient].
     */
    @JvmStatic
    fun verifyIdentityByOTP(
        activity: Activity,
        credential: Credential.OTP,
        recipient: OTPRecipient,
        callback: Callback<String>,
    ) {
        verifyIdentity(activity, credential, recipient, callback)
    }

    /**
     * Verifies the identity with the account's secondary password.
     */
    @JvmStatic
    fun verifyIdentityByPassword(activity: Activity, credential: Credential.Password, callback: Callback<String>) {
        verifyIdentity(activity, credential, null, callback)
    }

    private fun verifyIdentity(
        activity: Activity,
        credential: Credential,
        recipient: OTPRecipient?,
        callback: Callback<String>,
    ) {
        launchWithLogin(activity, callback) { accessToken, state ->
            AccountSecurityVerifierApi.call {
                verifyIdentity(
                    accessToken = accessToken,
                    credentialType = credential.type,
                    credential = credential.value,
                    recipientType = recipient?.type,
                    recipient = recipient?.value,
                )
            }.also { if (it is Result.Success) state.identityToken = it.data.identityToken }.toSuccess()
        }
    }

    /**
     * Requests [recipient] in place of the bound one of its kind; the identity must be verified
     * first.
     */
    @JvmStatic
    fun createRebindRequest(activity: Activity, recipient: OTPRecipient, callback: Callback<String>) {
        launchWithLogin(activity, callback) { accessToken, state ->
            val identityToken = state.identityToken
                ?: return@launchWithLogin Result.Failure(AccountSecurityError.INVALID_IDENTITY_TOKEN)
            AccountSecurityVerifierApi.call {
                createRebindRequest(
                    accessToken = accessToken,
                    identityToken = identityToken,
                    recipientType = recipient.type,
                    recipient = recipient.value,
                )
            }.also { if (it is Result.Success) state.verifierToken = it.data.verifierToken }.toSuccess()
        }
    }

    /**
     * Sends an OTP to [recipient], which belongs to the account to swap to. A login is not needed.
     */
    @JvmStatic
    fun getSwapAccountOTP(
        activity: Activity,
        countryCode: String?,
        locale: Locale,
        recipient: OTPRecipient,
        callback: Callback<String>,
    ) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val accessToken = getActiveToken()?.accessToken
            val result = withContext(MSDKDispatchers.IO) {
                AccountSecurityVerifierApi.call {
                    sendSwapOtp(
                        accessToken = accessToken,
                        recipientType = recipient.type,
                        recipient = recipient.value,
                        countryCode = countryCode,
                        locale = LocaleUtils.convertToString(locale),
                    )
                }.toSuccess()
            }
            callback.onResult(result)
        }
    }

    /**
     * Exchanges the OTP sent to [recipient] for a swap token, kept for [onSwapComplete].
     */
    @JvmStatic
    fun verifySwapOTP(activity: Activity, otp: String, recipient: OTPRecipient, callback: Callback<SwapTokenInfo>) {
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val token = getActiveToken()
            val verifierState = stateOf(token)
            val result = withContext(MSDKDispatchers.IO) {
                AccountSecurityVerifierApi.call {
                    verifySwapOtp(
                        accessToken = token?.accessToken,
                        recipientType = recipient.type,
                        recipient = recipient.value,
                        otp = otp,
                    )
                }
            }
            callback.onResult(
                when (result) {
                    is Result.Success -> Result.Success(
                        result.data.toSwapTokenInfo().also { verifierState.swapTokenInfo = it }
                    )
                    is Result.Failure -> result
                }
            )
        }
    }

    /**
     * Logs in to the account swapped to: the token of a login made in the account-swap scenario,
     * or the one the server gives for the swap token of [verifySwapOTP]. Without either the
     * listener gets ACCOUNT_NOT_SWAPPED.
     */
    @JvmStatic
    fun onSwapComplete(activity: Activity, listener: OnLoginListener) {
        listener.onSessionStatusChanged(LoginSessionStatus.OPENING, null)
        activity.getLifecycleScope().launch(Dispatchers.Main.immediate) {
            val token = getActiveToken()
            val swapTokenInfo = stateOf(token).swapTokenInfo?.takeIf {
                it.expiryTime > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            }
            val swapLoginToken = AccountManagerInternal.getSwapToken()?.takeIf { it.isValid() }
            val result: Result<AuthToken> = when {
                swapLoginToken != null -> Result.Success(swapLoginToken)
                swapTokenInfo == null -> Result.Failure(LoginError.ACCOUNT_NOT_SWAPPED)
                else -> withContext(MSDKDispatchers.IO) {
                    when (val response = runCatchingError {
                        AccountSecurityVerifierApi.service.completeSwap(
                            accessToken = token?.accessToken,
                            swapToken = swapTokenInfo.swapToken,
                        ).unwrap()
                    }) {
                        is Result.Success -> response.data.toAuthToken(response.data.platform, LoginError.LOGIN_FAILED)
                        is Result.Failure -> response
                    }
                }
            }
            when {
                result is Result.Failure ->
                    listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
                !(result as Result.Success).data.isValid() ->
                    listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, LoginError.INVALID_TOKEN)
                else -> {
                    AccountManagerInternal.activeSession = LoginSession(result.data)
                    AccountManagerInternal.saveLastLoginToken(result.data)
                    AccountManagerInternal.clearSwapSession()
                    state = null
                    // as after any login that opens a session
                    EventBus.sendEvent(Events.LOGIN)
                    listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE, null)
                }
            }
        }
    }

    /**
     * The game is told only that the call succeeded; tokens stay inside the SDK.
     */
    private fun Result<*>.toSuccess(): Result<String> = when (this) {
        is Result.Success -> Result.SUCCESS
        is Result.Failure -> this
    }
}
