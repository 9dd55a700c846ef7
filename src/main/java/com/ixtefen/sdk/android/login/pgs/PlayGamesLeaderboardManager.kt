/*
 * Wraps Play Games leaderboards for one activity: each public call launches a main-thread
 * coroutine in the activity's lifecycle scope, checks sign-in through the recall handler, and only
 * then uses the leaderboards client. Score submission reports nothing back. The two open calls
 * fetch an intent, pass it to the proxy activity, and give the callback either success or the
 * first failure met.
 */
package com.ixtefen.sdk.android.login.pgs

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.googleplay.utils.await
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.pgs.ui.PlayGamesProxyActivity
import com.google.android.gms.games.PlayGames
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayGamesLeaderboardManager(private val activity: Activity) :
  CoroutineScope by activity.getLifecycleScope() {

  private val handler = PlayGamesRecallHandler(activity)

  /**
   * Built on the first submitScore call that passes the sign-in check; the open calls get a client
   * directly instead.
   */
  private val client by lazy { PlayGames.getLeaderboardsClient(activity) }

  fun submitScore(leaderboardID: String, score: Long) {
    launch(Dispatchers.Main) {
      val result = handler.checkSignInState()
      if (result is Result.Success) {
        client.submitScore(leaderboardID, score)
      }
    }
  }

  fun openLeaderboard(leaderboardID: String, callback: Callback<String>) {
    launch(Dispatchers.Main) {
      // A sign-in failure passes through unchanged, so the callback gets that failure and no
      // intent is requested.
      val intentResult = when (val signInResult = handler.checkSignInState()) {
        is Result.Success ->
          PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardID).await()
        is Result.Failure -> signInResult
      }

      val result = when (intentResult) {
        is Result.Success -> {
          PlayGamesProxyActivity.showLeaderboard(activity, intentResult.data!!)
          Result.SUCCESS
        }
        is Result.Failure -> intentResult
      }

      // Runs on the main dispatcher, once per call, after the proxy activity has been started or a
      // failure has been found.
      callback.onResult(result)
    }
  }

  fun openAllLeaderBoard(callback: Callback<String>) {
    launch(Dispatchers.Main) {
      val intentResult = when (val signInResult = handler.checkSignInState()) {
        is Result.Success ->
          PlayGames.getLeaderboardsClient(activity).allLeaderboardsIntent.await()
        is Result.Failure -> signInResult
      }

      val result = when (intentResult) {
        is Result.Success -> {
          PlayGamesProxyActivity.showAllLeaderboards(activity, intentResult.data!!)
          Result.SUCCESS
        }
        is Result.Failure -> intentResult
      }

      callback.onResult(result)
    }
  }
}
