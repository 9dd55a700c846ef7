/*
 * Turns the user's answer to a conflict prompt into the result of a suspended coroutine. Choosing
 * the server or local snapshot id resumes the coroutine with that snapshot, any other id resumes
 * it with INVALID_PARAMETERS, and cancelling resumes it with USER_CANCELLED. Only the first answer
 * takes effect; answers that arrive after a resume or after cancellation are dropped.
 */
package com.ixtefen.sdk.android.login.pgs.cloudsave

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.pgs.PlayGamesCloudSaveManager
import com.ixtefen.sdk.android.model.CommonError
import com.google.android.gms.games.snapshot.Snapshot
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ConflictResolveCallbackImpl(
    private val serverSnapshot: Snapshot,
    private val localSnapshot: Snapshot,
    private val continuation: CancellableContinuation<Result<Snapshot>>
) : PlayGamesCloudSaveManager.ConflictResolveCallback {

    override fun onSelect(snapshotId: String) {
        // Ids are compared in order, so if both snapshots share an id, the server snapshot is
        // chosen.
        when (snapshotId) {
            serverSnapshot.metadata.snapshotId -> {
                // isActive filters out calls that come after a resume or cancellation; the catch
                // covers a state change between this check and resume.
                if (continuation.isActive) {
                    try {
                        continuation.resume(Result.Success(serverSnapshot))
                    } catch (e: IllegalStateException) {
                        // the continuation was already resumed or cancelled
                    }
                }
            }
            localSnapshot.metadata.snapshotId -> {
                if (continuation.isActive) {
                    try {
                        continuation.resume(Result.Success(localSnapshot))
                    } catch (e: IllegalStateException) {
                        // the continuation was already resumed or cancelled
                    }
                }
            }
            else -> {
                if (continuation.isActive) {
                    try {
                        continuation.resume(Result.Failure(CommonError.INVALID_PARAMETERS))
                    } catch (e: IllegalStateException) {
                        // the continuation was already resumed or cancelled
                    }
                }
            }
        }
    }

    /**
     * Reports cancellation as a failure value rather than as coroutine cancellation, so
     * resolveConflict returns it to its caller as an ordinary result.
     */
    override fun onCancel() {
        if (continuation.isActive) {
            try {
                continuation.resume(Result.Failure(CommonError.USER_CANCELLED))
            } catch (e: IllegalStateException) {
                // the continuation was already resumed or cancelled
            }
        }
    }
}
