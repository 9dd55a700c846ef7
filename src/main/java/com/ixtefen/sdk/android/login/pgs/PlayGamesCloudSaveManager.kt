/*
 * Wraps the Google Play Games snapshots client so SDK callers can query size limits, show the
 * saved-games picker, and save, load, list and delete cloud saves through plain callbacks. Each
 * public method launches a coroutine on the main dispatcher. It first asks PlayGamesRecallHandler
 * for the sign-in state and touches the client only when that succeeds; otherwise the sign-in
 * failure itself goes to the callback. Picker outcomes travel through a
 * SnapshotSelectorDataDispatcher held in the companion object: setSnapshotSelectorCallback
 * subscribes to it, and displaySnapshotSelectorSystemUI feeds it failures. Byte and bitmap work
 * runs on MSDKDispatchers.IO.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.await
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.pgs.cloudsave.CloudSaveCoordinator
import com.ixtefen.sdk.android.login.pgs.model.AllSnapshots
import com.ixtefen.sdk.android.login.pgs.model.CloudSaveCoverImage
import com.ixtefen.sdk.android.login.pgs.ui.PlayGamesProxyActivity
import com.ixtefen.sdk.android.model.CommonError
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine scope is delegated to the activity's lifecycleScope, so every launch below runs in
 * that scope.
 */
internal class PlayGamesCloudSaveManager(
    private val activity: Activity
) : CoroutineScope by activity.lifecycleScope {

    private val handler = PlayGamesRecallHandler(activity)

    /**
     * Lazy, so the client is first built only when a method reaches the client after a successful
     * sign-in check.
     */
    private val client: SnapshotsClient by lazy {
        PlayGames.getSnapshotsClient(activity)
    }

    /**
     * Receives the picker outcome; onResult is used only for failures, while a selection or a
     * create request arrives through the two extra methods.
     */
    interface SnapshotSelectorCallback<T> : Callback<T> {
        fun onCreateNew()
        fun onLoadSnapshot(snapshotName: String)
    }

    /**
     * Handed to onConflict so the caller can answer with the chosen snapshot id or cancel.
     */
    internal interface ConflictResolveCallback {
        fun onSelect(snapshotId: String)
        fun onCancel()
    }

    interface ConflictResolverCallback<T> : Callback<T> {
        fun onConflict(
            conflictId: String,
            remoteSnapshot: Snapshot,
            localSnapshot: Snapshot,
            resolveCallback: ConflictResolveCallback
        )
    }

    /**
     * Payload the dispatcher delivers from the picker: either an existing save by unique name or a
     * request to create a new one.
     */
    internal sealed class SavedGamesActivityResult {
        data class LoadExisting(val uniqueName: String) : SavedGamesActivityResult()
        data object CreateNew : SavedGamesActivityResult()
    }

    fun setSnapshotSelectorCallback(callback: SnapshotSelectorCallback<String>?) {
        launch(Dispatchers.Main) {
            // Reuses the shared dispatcher or creates it on first use; a null callback
            // unsubscribes only this activity.
            val dispatcher = dataDispatcher ?: initDataDispatcher()
            if (callback == null) {
                dispatcher.unsubscribe(activity)
            } else {
                dispatcher.subscribe(activity) { result ->
                    if (result is Result.Success) {
                        when (val data = result.data) {
                            is SavedGamesActivityResult.LoadExisting -> callback.onLoadSnapshot(data.uniqueName)
                            is SavedGamesActivityResult.CreateNew -> callback.onCreateNew()
                        }
                    } else {
                        // Anything that is not a success is forwarded as a failure, so onResult
                        // never sees a selection.
                        callback.onResult(result as Result.Failure)
                    }
                }
            }
        }
    }

    /**
     * Stores the new dispatcher in the companion and registers a destroy hook for this activity.
     */
    private fun initDataDispatcher(): SnapshotSelectorDataDispatcher {
        val dispatcher = SnapshotSelectorDataDispatcher()
        dataDispatcher = dispatcher
        // Release the shared dispatcher once the activity is gone and nobody is subscribed.
        activity.whenDestroy {
            // Cleared only when no subscribers remain, so a dispatcher still used by another
            // activity survives this activity's destruction.
            if (dataDispatcher?.isEmpty() == true) {
                dataDispatcher = null
            }
        }
        return dispatcher
    }

    /**
     * Max size for the cover image, in bytes
     */
    fun getMaxCoverImageSize(callback: Callback<Int>) {
        launch(Dispatchers.Main) {
            // The when yields either the client's Int result or the sign-in failure, and also
            // passes whichever it is to the callback, so an unsigned user gets the sign-in failure
            // rather than a size.
            when (val signInResult = handler.checkSignInState()) {
                is Result.Success -> client.getMaxCoverImageSize().await()
                is Result.Failure -> signInResult
            }.also {
                callback.onResult(it)
            }
        }
    }

    /**
     * Max size for the snapshot data, in bytes.
     */
    fun getMaxDataSize(callback: Callback<Int>) {
        launch(Dispatchers.Main) {
            when (val signInResult = handler.checkSignInState()) {
                is Result.Success -> client.getMaxDataSize().await()
                is Result.Failure -> signInResult
            }.also {
                callback.onResult(it)
            }
        }
    }

    /**
     * Show Google Play UI for saved games.
     */
    fun displaySnapshotSelectorSystemUI(
        title: String,
        allowAddButton: Boolean,
        allowDelete: Boolean,
        maxSnapshots: Int
    ) {
        launch(Dispatchers.Main) {
            // On success the picker intent is handed to PlayGamesProxyActivity; any failure is
            // sent to the shared dispatcher and reaches subscribers' onResult, and nothing is sent
            // when no dispatcher exists yet.
            when (val signInResult = handler.checkSignInState()) {
                is Result.Success -> client.getSelectSnapshotIntent(
                    title,
                    allowAddButton,
                    allowDelete,
                    maxSnapshots
                ).await()
                is Result.Failure -> signInResult
            }.also { result -> when (result) {
                is Result.Failure -> dataDispatcher?.send(activity, result)
                is Result.Success -> PlayGamesProxyActivity.displaySnapshotSelectorSystemUI(activity, result.data)
            } }
        }
    }

    /**
     * Save data to cloud. Overrides previous data.
     */
    fun saveGame(snapshotName: String, data: ByteArray, description: String, coverImage: CloudSaveCoverImage?, callback: ConflictResolverCallback<String>) {
        launch(Dispatchers.Main) {
            val openResult = when (val signInResult = handler.checkSignInState()) {
                is Result.Success -> CloudSaveCoordinator.openSnapshot(client, snapshotName, callback)
                is Result.Failure -> signInResult
            }
            if (openResult is Result.Failure) {
                callback.onResult(openResult)
                return@launch
            }
            val snapshot = (openResult as Result.Success).data
            // The value of this block becomes the callback's result: the commit outcome, or the
            // discard outcome after an exception.
            withContext(MSDKDispatchers.IO) {
                // Obtained outside the try so the finally can recycle it on every path.
                val bitmap = coverImage?.obtainBitmap()
                try {
                    snapshot.snapshotContents.writeBytes(data)
                    val metadata = SnapshotMetadataChange.Builder().run {
                        // Fields left unset on SnapshotMetadataChange keep their stored values, so
                        // an empty description preserves the existing one.
                        if (description.isNotEmpty()) {
                            setDescription(description)
                        }
                        if (bitmap != null) {
                            setCoverImage(bitmap)
                        }
                        build()
                    }
                    CloudSaveCoordinator.commitAndClose(client, snapshot, metadata)
                } catch (e: Exception) {
                    // A failed write or commit discards the pending changes, and whatever
                    // discardAndClose returns is reported instead.
                    CloudSaveCoordinator.discardAndClose(client, snapshot)
                } finally {
                    // Recycled only after commitAndClose or discardAndClose has run, since the
                    // metadata change refers to the bitmap.
                    bitmap?.recycle()
                }
            }.also {
                callback.onResult(it)
            }
        }
    }

    /**
     * Load data from cloud.
     */
    fun loadGame(snapshotName: String, callback: ConflictResolverCallback<ByteArray>) {
        launch(Dispatchers.Main) {
            val openResult = when (val signInResult = handler.checkSignInState()) {
                is Result.Success -> CloudSaveCoordinator.openSnapshot(client, snapshotName, callback)
                is Result.Failure -> signInResult
            }
            if (openResult is Result.Failure) {
                callback.onResult(openResult)
                return@launch
            }
            val snapshot = (openResult as Result.Success).data
            withContext(MSDKDispatchers.IO) {
                try {
                    // Any read error is mapped to UNSUPPORTED_OPERATION carrying the exception
                    // message.
                    Result.Success(snapshot.snapshotContents.readFully())
                } catch (e: Throwable) {
                    Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(e.message))
                } finally {
                    // Loading never changes the snapshot, so it is discarded and closed on both
                    // success and failure.
                    CloudSaveCoordinator.discardAndClose(client, snapshot)
                }
            }.also {
                callback.onResult(it)
            }
        }
    }

    fun getAllSnapshots(callback: Callback<AllSnapshots>) {
        launch(Dispatchers.Main) {
            val loadResult = when (val signInResult = handler.checkSignInState()) {
                is Result.Success -> client.load(true).await()
                is Result.Failure -> signInResult
            }
            when (loadResult) {
                is Result.Success -> {
                    val annotatedData = loadResult.data
                    val buffer = annotatedData.get()
                    // A null payload in the annotated data is reported as UNKNOWN_ERROR.
                    if (buffer == null) {
                        Result.Failure(CommonError.UNKNOWN_ERROR)
                    } else {
                        // use releases the buffer; freeze makes a copy of each metadata entry so
                        // the list stays valid after release.
                        val allSnapshots = buffer.use {
                            it.map { meta -> meta.freeze() }
                        }
                        // isStale tells the caller whether the listing may be out of date, for
                        // example when the server could not be reached.
                        Result.Success(AllSnapshots(
                            annotatedData.isStale,
                            allSnapshots
                        ))
                    }
                }
                is Result.Failure -> loadResult
            }.also {
                callback.onResult(it)
            }
        }
    }

    fun delete(meta: SnapshotMetadata, callback: Callback<String>) {
        launch(Dispatchers.Main) {
            when (val signInResult = handler.checkSignInState()) {
                is Result.Success -> CloudSaveCoordinator.delete(client, meta)
                is Result.Failure -> signInResult
            }.also {
                callback.onResult(it)
            }
        }
    }

    companion object {

        /**
         * Shared by every manager instance; Volatile because it is read and replaced from
         * different coroutines and the destroy hook.
         */
        @Volatile
        internal var dataDispatcher: SnapshotSelectorDataDispatcher? = null

    }
}
