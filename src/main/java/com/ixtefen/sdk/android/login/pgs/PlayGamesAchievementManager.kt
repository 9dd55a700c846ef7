/*
 * Runs Play Games achievement actions for an activity, each gated on a sign-in check. Every public
 * method launches a coroutine on the main dispatcher in the activity's lifecycle scope and awaits
 * handler.checkSignInState(). On failure it passes that Result unchanged to the callback, and only
 * on success does it call the achievements API. Results reach callers only through the callback,
 * never as return values.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import android.content.Intent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.googleplay.utils.await
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.pgs.ui.PlayGamesProxyActivity
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.PlayGames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The handler that manage play games achievement */
class PlayGamesAchievementManager(private val activity: Activity) : CoroutineScope by activity.getLifecycleScope() {

    /**
     * Provides the sign-in check that each method awaits before using client.
     */
    private val handler: PlayGamesRecallHandler = PlayGamesRecallHandler(activity)

    private val client: AchievementsClient = PlayGames.getAchievementsClient(activity)

    /**
     * Immediately unlock the achievement if user has already authorized
     */
    fun unlockAchievement(id: String, callback: Callback<String>) {
        // launch returns at once; the callback fires later on the main thread, after the sign-in
        // check finishes.
        launch(Dispatchers.Main) {
            when (val checkResult: Result<String> = handler.checkSignInState()) {
                is Result.Success -> {
                    // The unlock call is not awaited, so its outcome has no effect on what the
                    // callback receives.
                    client.unlock(id)
                    //for unlocked achievement, it always return success
                    callback.onResult(Result.SUCCESS)
                }
                is Result.Failure -> {
                    callback.onResult(checkResult)
                }
            }
        }
    }

    /**
     * Immediately increase the achievement incremental by step if user has authorized
     */
    fun incrementAchievement(id: String, step: Int, callback: Callback<String>) {
        launch(Dispatchers.Main) {
            when (val checkResult: Result<String> = handler.checkSignInState()) {
                is Result.Success -> {
                    // As with unlock, the increment is not awaited, and step is passed through
                    // unchanged.
                    client.increment(id, step)
                    //for incremental achievement, it always return success
                    callback.onResult(Result.SUCCESS)
                }
                is Result.Failure -> {
                    callback.onResult(checkResult)
                }
            }
        }
    }

    fun openAchievement(callback: Callback<String>) {
        launch(Dispatchers.Main) {
            when (val checkResult: Result<String> = handler.checkSignInState()) {
                is Result.Success -> {
                    // await turns the Task into a Result, so a failed intent request arrives here
                    // as Result.Failure rather than as a thrown exception.
                    val intentResult: Result<Intent> = PlayGames.getAchievementsClient(activity).achievementsIntent.await()
                    if (intentResult is Result.Failure) {
                        callback.onResult(intentResult)
                    } else {
                        // The cast to Success rests on the Failure check just above. SUCCESS is
                        // reported as soon as the intent is handed to showAchievements, not when
                        // the user leaves the achievements screen.
                        PlayGamesProxyActivity.showAchievements(activity, (intentResult as Result.Success).data)
                        callback.onResult(Result.SUCCESS)
                    }
                }
                is Result.Failure -> {
                    callback.onResult(checkResult)
                }
            }
        }
    }
}
