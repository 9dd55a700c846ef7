/*
 * Maps the saved-game selector's activity result onto one Result sent through
 * PlayGamesCloudSaveManager.dataDispatcher to the target activity: an existing snapshot yields
 * LoadExisting with its unique name, a new-snapshot request yields CreateNew, cancellation yields
 * USER_CANCELLED, and anything else an error. Each branch sends at most one result, and when
 * dataDispatcher is null nothing is sent.
 */
package com.ixtefen.sdk.android.login.pgs.ui

import android.app.Activity
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.pgs.PlayGamesCloudSaveManager
import com.ixtefen.sdk.android.model.CommonError
import com.google.android.gms.games.snapshot.SnapshotMetadata

internal class SnapshotSelectorActivityResultHandler(private val targetActivity: Activity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // Under RESULT_OK the data intent may still be null; that case skips both extra
                // checks and reaches the final failure.
                val data = result.data
                if (data != null) {
                    // The metadata extra is checked before the new-snapshot extra, so an intent
                    // carrying both is treated as loading an existing save.
                    if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                        val snapshotMetadata = if (BuildEnv.Version.isAndroid13orAbove()) {
                            data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA", SnapshotMetadata::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            data.getParcelableExtra<Parcelable>("com.google.android.gms.games.SNAPSHOT_METADATA") as? SnapshotMetadata
                        }
                        // A present key with an unreadable or wrong-typed value lands here and is
                        // reported as INVALID_PARAMETERS instead of falling through.
                        if (snapshotMetadata == null) {
                            // With no dispatcher set, the result is dropped without notice.
                            PlayGamesCloudSaveManager.dataDispatcher?.run {
                                send(targetActivity,
                                    Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("callback snapshot is null")))
                            }
                            return
                        }
                        // LoadExisting carries only this unique name, not the rest of the
                        // metadata.
                        val saveName = snapshotMetadata.uniqueName
                        PlayGamesCloudSaveManager.dataDispatcher?.run {
                            send(
                                targetActivity,
                                Result.Success(PlayGamesCloudSaveManager.SavedGamesActivityResult.LoadExisting(saveName))
                            )
                        }
                        return
                    }
                    if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                        PlayGamesCloudSaveManager.dataDispatcher?.run {
                            send(
                                targetActivity,
                                Result.Success(PlayGamesCloudSaveManager.SavedGamesActivityResult.CreateNew)
                            )
                        }
                        return
                    }
                }
                // no intent, or an intent carrying neither a selected nor a new snapshot
                PlayGamesCloudSaveManager.dataDispatcher?.run {
                    send(
                        targetActivity,
                        Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage("selector result intent is null"))
                    )
                }
            }

            // A dismissed selector is reported as USER_CANCELLED, with no cause message.
            Activity.RESULT_CANCELED -> {
                PlayGamesCloudSaveManager.dataDispatcher?.run {
                    send(
                        targetActivity,
                        Result.Failure(CommonError.USER_CANCELLED)
                    )
                }
            }

            else -> {
                // Any other result code becomes UNKNOWN_ERROR with no cause message; the code
                // value itself is not passed on.
                PlayGamesCloudSaveManager.dataDispatcher?.run {
                    send(
                        targetActivity,
                        Result.Failure(CommonError.UNKNOWN_ERROR)
                    )
                }
            }
        }
    }
}
