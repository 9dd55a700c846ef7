/*
 * Wraps a Play Games UI intent in a request to start this proxy activity: each companion method
 * tags it with a type and registers it through ActivityCompat with a result callback. On first
 * creation the proxy launches the wrapped intent and hands its result to activityCompat.finish;
 * missing extras, an unknown type or a back press go to activityCompat.cancel instead. Only the
 * saved-game selector's callback acts on the result.
 */
package com.ixtefen.sdk.android.login.pgs.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.onBackPressed

internal class PlayGamesProxyActivity : AppCompatActivity() {

    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_INTENT = "intent"

        private const val TYPE_ACHIEVEMENTS = "achievements"
        private const val TYPE_LEADERBOARD_SINGLE = "leaderboard_single"
        private const val TYPE_LEADERBOARD_ALL = "leaderboard_all"
        private const val TYPE_SAVE_GAME = "save"

        /**
         * The achievements result is ignored, as are both leaderboard results below.
         */
        fun showAchievements(activity: Activity, intent: Intent) {
            start(activity, TYPE_ACHIEVEMENTS, intent, object: ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    // no-op
                }
            })
        }

        fun showLeaderboard(activity: Activity, intent: Intent) {
            start(activity, TYPE_LEADERBOARD_SINGLE, intent, object: ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    // no-op
                }
            })
        }

        fun showAllLeaderboards(activity: Activity, intent: Intent) {
            start(activity, TYPE_LEADERBOARD_ALL, intent, object: ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult) {
                    // no-op
                }
            })
        }

        /**
         * Its handler forwards the selector's choice through
         * PlayGamesCloudSaveManager.dataDispatcher.
         */
        fun displaySnapshotSelectorSystemUI(activity: Activity, intent: Intent) {
            start(activity, TYPE_SAVE_GAME, intent, SnapshotSelectorActivityResultHandler(activity))
        }

        private fun start(activity: Activity, type: String, intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
            // The Play Games intent rides inside the proxy intent as a Parcelable extra, next to
            // the type string.
            val proxyIntent = Intent(activity, PlayGamesProxyActivity::class.java).apply {
                putExtra(KEY_TYPE, type)
                putExtra(KEY_INTENT, intent)
            }
            ActivityCompat.registerForActivityResult(activity, proxyIntent, callback)
        }
    }

    private val activityCompat = ActivityCompat(this)

    /**
     * Created in a property initializer so registration happens before the activity is started, as
     * the Activity Result API requires.
     */
    private val pgsUiLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        activityCompat.finish(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onBackPressed {
            activityCompat.cancel()
        }

        // Launch only on fresh creation; after recreation the pending result still reaches
        // pgsUiLauncher, and relaunching would open a second screen.
        if (savedInstanceState == null) {
            val type = intent.getStringExtra(KEY_TYPE)
            // Uses the typed getParcelableExtra from Android 13; older versions use the deprecated
            // call with a safe cast, giving null on a wrong type.
            val intent = if (BuildEnv.Version.isAndroid13orAbove()) {
                intent.getParcelableExtra(KEY_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(KEY_INTENT) as? Intent
            }

            // type only gates the launch; every accepted type goes through the same launcher.
            if (intent != null && type != null && type in arrayOf(TYPE_ACHIEVEMENTS, TYPE_LEADERBOARD_SINGLE, TYPE_LEADERBOARD_ALL, TYPE_SAVE_GAME)) {
                pgsUiLauncher.launch(intent)
            } else {
                activityCompat.cancel()
            }
        }
    }
}
