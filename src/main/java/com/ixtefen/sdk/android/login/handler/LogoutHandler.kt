/*
 * Logs the user out by asking the server to revoke the current token, then clearing local session
 * state and reporting the outcome to a listener. logout stores the listener and registers a
 * destroy hook on the activity that drops it. A Main-thread coroutine calls requestServerLogout,
 * which sends the token on the IO dispatcher, and turns the result and ignoreServerError into one
 * outcome for notifyListener. notifyListener clears the local session only on success, then
 * releases the listener and the destroy hook.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.coroutineScope
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.ThirdPartyUnAuthManager
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.AuthToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LogoutHandler(
  private val activity: Activity,
  private val accountBinder: AccountBinder
) : CoroutineScope by activity.coroutineScope {

  /**
   * Cleared by the activity's destroy hook or after notification, so a listener is not called once
   * that hook has dropped it.
   */
  private var listenerRef: OnLogoutListener? = null
  private var activityMonitor: ActivityLifecycleCompat.ActivityLifecycleRegister? = null

  fun logout(listener: OnLogoutListener?, ignoreServerError: Boolean) {
    this.listenerRef = listener
    this.activityMonitor = activity.whenDestroy {
      Logger.i("${it::class.qualifiedName.orEmpty()}:${it.hashCode()} is destroying, clearing logout listener")
      this.listenerRef = null
    }
    GlobalScope.launch(Dispatchers.Main) {
      runCatching {
        val result = this@LogoutHandler.requestServerLogout()
        // With ignoreServerError false, a Failure such as INVALID_TOKEN yields false and the local
        // session is kept; with it true, the outcome is true whatever the server returned.
        ignoreServerError || result is Result.Success<String>
      }.onFailure {
        Logger.e(it)
        // A thrown exception falls back to ignoreServerError as the outcome.
        notifyListener(ignoreServerError)
      }.onSuccess {
        Logger.i("Handling logout result: $it, if listener exists: ${listenerRef != null}")
        notifyListener(it)
      }
    }
  }

  private fun notifyListener(isSuccess: Boolean) {
    if (isSuccess) {
      // Local state is cleared before the listener runs, so the listener observes a logged-out
      // session.
      logoutLocally()
    }
    listenerRef?.onLogout(isSuccess)
    listenerRef = null
    activityMonitor?.unregister()
    activityMonitor = null
  }

  private fun clearLocalLoginSession() {
    logoutThirdPartyPlatforms()
    AccountManagerInternal.clearLoginSession()
    accountBinder.clearGuestBindSession()
    accountBinder.clearPlatformBindSession()
  }

  private suspend fun requestServerLogout(): Result<String> {
    // Prefers the active session's token over the last login token; an invalid token becomes null
    // and returns INVALID_TOKEN without any network call.
    val token = (AccountManagerInternal.activeSession?.token ?: AccountManagerInternal.lastLoginToken)
        ?.takeIf(AuthToken::isValid)
    val accessToken = token?.accessToken
    val refreshToken = token?.refreshToken.orEmpty()
    return if (accessToken == null || accessToken.isEmpty()) {
      Result.Failure(LoginError.INVALID_TOKEN)
    } else withContext(MSDKDispatchers.IO) {
      LoginApi.logout(accessToken, refreshToken).also {
        Logger.i("logging out with server: $it")
      }
    }
  }

  fun logoutLocally() {
    clearLocalLoginSession()
    AccountManagerInternal.notifyLogoutSuccess()
  }

  fun logoutThirdPartyPlatforms() {
    // Runs in GlobalScope and is not awaited, so clearing continues before unauthorization
    // finishes.
    GlobalScope.launch(Dispatchers.Main.immediate) {
      ThirdPartyUnAuthManager(activity)
        .unAuthorize()
        .also {
          Logger.i("logging out third-party platforms, result: $it")
        }
    }
  }
}
