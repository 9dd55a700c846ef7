/*
 * Signs the user out of third-party platforms by calling CookieManagerCompat.removeAllCookies,
 * then running unauth handlers from LoginHandlersFactory one after another. The result is true
 * only when every selected handler succeeds.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import java.util.concurrent.CancellationException

/**
 * Facilitates third-party platforms for unauthorization
 *
 */
class ThirdPartyUnAuthManager(
  private val activity: Activity
) {

  // platformType 0 means all platforms
  suspend fun unAuthorize(platformType: Int = 0): Boolean {
    CookieManagerCompat.removeAllCookies()

    // Any exception while looking up handlers makes the whole call return false.
    val handlers = runCatching {
      when (platformType) {
        0 -> LoginHandlersFactory.getUnAuthHandlers(activity).toList()
        else -> {
          // A nonzero platformType with no matching handler falls back to all handlers.
          LoginHandlersFactory.getUnAuthHandler(activity, platformType)?.let { listOf(it) }
            ?: LoginHandlersFactory.getUnAuthHandlers(activity).toList()
        }
      }
    }.getOrElse { return false }

    // map runs every handler before all checks the results, so one failure skips none; an empty
    // list yields true.
    return handlers
      .map { unAuthSafely(it) }
      .all { it }
      .also { Logger.i("unAuthorize result: $it") }
  }

  private suspend fun unAuthSafely(handler: LoginUnAuthHandler): Boolean {
    return try {
      handler.unAuthorize()
    } catch (t: Throwable) {
      // Rethrown so that coroutine cancellation is not reported as a false result.
      if (t is CancellationException) {
        throw t
      }
      Logger.e(t)
      false
    }
  }

}
