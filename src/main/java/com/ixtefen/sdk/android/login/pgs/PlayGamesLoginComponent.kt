/*
 * Registers Play Games as a login component for the GOOGLE_PLAY_GAMES platform type only. Setup
 * uses MSDK's application rather than the given context. Each handler request returns a new
 * PlayGamesAuthHandler bound to the activity, ignoring the other arguments.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.google.android.gms.games.PlayGamesSdk
import com.ixtefen.sdk.android.model.PlatformType

class PlayGamesLoginComponent: LoginComponent() {
  override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GOOGLE_PLAY_GAMES)

  override fun initializePlatform(context: Context) {
    PlayGamesSdk.initialize(MSDK.application)
  }

  override fun buildAuthHandler(
    platformType: Int,
    activity: Activity,
    activityResultCaller: ActivityResultCaller
  ): LoginAuthHandler {
    return PlayGamesAuthHandler(activity)
  }
}
