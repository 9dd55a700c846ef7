/*
 * Describes an ILoginAuthHandler tied to a login platform type; the companion returns the
 * secondary handlers LoginHandlersFactory builds for the given activity and result caller.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller

interface SecondaryLoginAuthHandler : ILoginAuthHandler {

  @LoginPlatformType
  val platformType: Int

  companion object {
    fun getSupportedHandlers(
      activity: Activity,
      activityResultCaller: ActivityResultCaller
    ): Sequence<SecondaryLoginAuthHandler> {
      return LoginHandlersFactory.getSecondaryLoginAuthHandlers(activity, activityResultCaller)
    }
  }
}
