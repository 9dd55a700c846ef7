/*
 * Serializes open, close and delete work on Play Games saved-game snapshots by unique name, so
 * that a name has at most one open handle at a time. The synchronized trySet helpers read and
 * update two shared structures: the opened map and the closing set. Each successful claim must
 * later be released through setClosed, which completes the name's deferred and wakes any coroutine
 * waiting on it. open reserves a name, and the close and delete paths mark it closing and release
 * it when the Games call ends. openSnapshot adds conflict resolution on top of open by asking a
 * caller-supplied callback to choose between versions.
 */
package com.ixtefen.sdk.android.login.pgs.cloudsave

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.await
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.pgs.PlayGamesCloudSaveManager
import com.ixtefen.sdk.android.model.CommonError
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal object CloudSaveCoordinator {

    /**
     * A key here means the name is in use, either opened or being deleted; setClosed completes the
     * deferred so waiters resume once the name is free.
     */
    private val opened = mutableMapOf<String, CompletableDeferred<Unit>>()
    /**
     * Always a subset of the keys in opened, covering names whose close or delete is under way;
     * callers that find a name here wait instead of failing.
     */
    private val closing = mutableSetOf<String>()

    /**
     * Releases a name from both structures; for a name that is not held it removes nothing and
     * completes nothing, so repeated calls are harmless.
     */
    @Synchronized
    internal fun setClosed(filename: String) {
        closing.remove(filename)
        // Completing wakes every coroutine awaiting this deferred; each then retries its claim,
        // which fails if another waiter claimed the name first.
        opened.remove(filename)?.complete(Unit)
    }

    /**
     * Example: a name in opened and in closing yields Closing with its deferred, a name only in
     * opened yields AlreadyOpen, and an absent name gets a fresh deferred and yields OK.
     */
    @Synchronized
    private fun trySetOpening(filename: String): OpeningResult {
        if (opened.containsKey(filename)) {
            return if (closing.contains(filename)) {
                OpeningResult.Closing(opened[filename]!!)
            } else {
                OpeningResult.AlreadyOpen
            }
        }
        opened[filename] = CompletableDeferred()
        return OpeningResult.OK
    }

    /**
     * Only the first closer of an open name gets OK; later callers get the deferred to wait on,
     * and a name not in opened yields AlreadyClosed.
     */
    @Synchronized
    private fun trySetClosing(filename: String): ClosingState {
        if (!opened.containsKey(filename)) {
            return ClosingState.AlreadyClosed
        }
        if (!closing.contains(filename)) {
            closing.add(filename)
            return ClosingState.OK
        }
        return ClosingState.Closing(opened[filename]!!)
    }

    /**
     * A snapshot already closed, or being closed by someone else, counts as success; in the second
     * case the call first waits for that close to finish.
     */
    suspend fun discardAndClose(client: SnapshotsClient, snapshot: Snapshot): Result<String> {
        val filename = snapshot.metadata.uniqueName
        return when (val state = trySetClosing(filename)) {
            is ClosingState.AlreadyClosed -> Result.SUCCESS
            is ClosingState.Closing -> {
                state.waitFor.await()
                Result.SUCCESS
            }

            is ClosingState.OK -> {
                try {
                    when (val result = client.discardAndClose(snapshot).await()) {
                        is Result.Success -> Result.SUCCESS
                        is Result.Failure -> result
                    }
                } finally {
                    // NonCancellable lets the release run even when the discard is cancelled, so
                    // the name is not left marked as open for later callers.
                    withContext(NonCancellable) {
                        setClosed(filename)
                    }
                }
            }
        }
    }

    /**
     * On success the reservation stays until a close call releases it, so a second open of the
     * same name fails with already open.
     */
    suspend fun open(
        client: SnapshotsClient,
        filename: String,
        createIfNotFound: Boolean
    ): Result<SnapshotsClient.DataOrConflict<Snapshot>> {

        return when (val result = trySetOpening(filename)) {
            is OpeningResult.AlreadyOpen -> {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("already open"))
            }

            is OpeningResult.Closing -> {
                // Waits for the pending close or delete, then claims once more; if another waiter
                // took the name first, the call fails instead of waiting again.
                result.waitFor.await()

                when (trySetOpening(filename)) {
                    is OpeningResult.OK -> {

                        try {
                            client.open(
                                filename,
                                createIfNotFound
                            ).await(CommonError.UNSUPPORTED_OPERATION)
                        } catch (e: CancellationException) {
                            // release the slot taken above when opening is cancelled
                            withContext(NonCancellable) {
                                setClosed(filename)
                            }
                            throw e
                        }.also { result ->
                            if (result is Result.Failure) {
                                // A failed open produced no snapshot that could later be closed,
                                // so the reservation is dropped here.
                                setClosed(filename)
                            }
                        }
                    }

                    else -> {
                        Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("is closing"))
                    }
                }
            }

            is OpeningResult.OK -> {
                try {
                    client.open(
                        filename,
                        createIfNotFound
                    ).await(CommonError.UNSUPPORTED_OPERATION)
                } catch (e: CancellationException) {
                    // release the slot taken above when opening is cancelled
                    withContext(NonCancellable) {
                        setClosed(filename)
                    }
                    throw e
                }.also { result ->
                    if (result is Result.Failure) {
                        setClosed(filename)
                    }
                }
            }
        }
    }

    /**
     * Unlike discardAndClose, a name that is already closed or closing is reported as a failure,
     * not a success.
     */
    suspend fun commitAndClose(
        client: SnapshotsClient,
        snapshot: Snapshot,
        snapshotMetadataChange: SnapshotMetadataChange
    ): Result<String> {
        val filename = snapshot.metadata.uniqueName

        return when (trySetClosing(filename)) {
            is ClosingState.AlreadyClosed -> {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("snapshot already closed"))
            }

            is ClosingState.Closing -> {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("snapshot is closing"))
            }

            is ClosingState.OK -> {
                try {
                    val result = client.commitAndClose(
                        snapshot,
                        snapshotMetadataChange
                    ).await(CommonError.UNSUPPORTED_OPERATION)
                    Logger.d("CommitAndClose complete, closing $filename")
                    setClosed(filename)
                    when (result) {
                        is Result.Success -> Result.SUCCESS
                        is Result.Failure -> result
                    }
                } finally {
                    // Runs on both the normal and exceptional paths; when the release above
                    // already ran, this call finds nothing to remove and has no effect.
                    setClosed(filename)
                }
            }
        }
    }

    /**
     * Refuses to delete a name that is open; if a close or delete is in progress, it waits and
     * then retries the claim once.
     */
    suspend fun delete(client: SnapshotsClient, metaData: SnapshotMetadata): Result<String> {
        val filename = metaData.uniqueName

        return when (val state = trySetDeleting(filename)) {
            is DeleteResult.IsOpen -> {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("is open"))
            }

            is DeleteResult.Closing -> {
                state.waitFor.await()

                when (trySetDeleting(filename)) {
                    is DeleteResult.OK -> {
                        try {
                            client.delete(metaData).await()
                        } finally {
                            setClosed(filename)
                        }
                    }

                    else -> {
                        Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("is open"))
                    }
                }
            }

            is DeleteResult.OK -> {
                try {
                    client.delete(metaData).await()
                } finally {
                    setClosed(filename)
                }
            }
        }
    }

    /**
     * Uses the same checks as trySetOpening, but an open name that is not closing yields IsOpen.
     */
    @Synchronized
    private fun trySetDeleting(filename: String): DeleteResult {
        if (opened.containsKey(filename)) {
            return if (closing.contains(filename)) {
                DeleteResult.Closing(opened[filename]!!)
            } else {
                DeleteResult.IsOpen
            }
        }

        // For the duration of the delete the name is marked both opened and closing, so other
        // callers wait on it. setClosed clears the marks afterwards.
        opened[filename] = CompletableDeferred()
        closing.add(filename)
        return DeleteResult.OK
    }

    /**
     * Opens the named snapshot, creating it if missing, and returns one snapshot: either the
     * opened one or the version produced by resolving conflicts. On success the name stays
     * reserved until a close call.
     */
    suspend fun <R> openSnapshot(
        client: SnapshotsClient,
        snapshotName: String,
        callback: PlayGamesCloudSaveManager.ConflictResolverCallback<R>
    ): Result<Snapshot> {
        val result = open(
            client,
            snapshotName,
            true
        )

        if (result is Result.Failure) {
            return result
        }

        val data = (result as Result.Success).data

        if (data.isConflict.not()) {
            return data.data?.let { Result.Success(it) }
                ?: Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage("snapshot is null"))
        }

        // A failed resolution hands no snapshot to the caller, so the reservation taken by open is
        // released here.
        return resolveConflict(client, data.conflict, callback).also { resolveResult ->
            if (resolveResult is Result.Failure) {
                setClosed(snapshotName)
            }
        }
    }

    /**
     * Rounds of asking and resolving repeat because a resolve call can itself report a new
     * conflict. Example: count is 0 to 4 when the check passes, so at most five rounds run before
     * the call fails with too many conflicts.
     */
    private suspend fun resolveConflict(
        client: SnapshotsClient,
        conflict: SnapshotsClient.SnapshotConflict?,
        callback: PlayGamesCloudSaveManager.ConflictResolverCallback<*>
    ): Result<Snapshot> {

        if (conflict == null) {
            return Result.Failure(CommonError.UNKNOWN_ERROR)
        }

        var count = 0
        var currentConflict: SnapshotsClient.SnapshotConflict = conflict

        while (count++ < MAX_CONFLICT_RESOLUTION_ATTEMPTS) {
            val result = askUserToResolveConflict(currentConflict, callback)

            if (result is Result.Failure) {
                return result
            }

            val newSnapshot = (result as Result.Success).data

            // Sends the chosen snapshot as the resolution for this conflict id; the client answers
            // with either a final snapshot or another conflict.
            val resolveTask = client.resolveConflict(
                currentConflict.conflictId,
                newSnapshot
            )

            val resolveResult = resolveTask.await(CommonError.UNSUPPORTED_OPERATION)

            if (resolveResult is Result.Failure) {
                return resolveResult
            }

            val data = (resolveResult as Result.Success).data

            if (data.isConflict.not()) {
                return data.data?.let { Result.Success(it) }
                    ?: Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage("snapshot is null"))
            }

            currentConflict = data.conflict ?: return Result.Failure(CommonError.UNKNOWN_ERROR)
        }

        return Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage("too many conflicts"))
    }

    /**
     * Suspends until the callback reports a choice through ConflictResolveCallbackImpl; if the
     * coroutine is cancelled first, suspendCancellableCoroutine throws CancellationException and
     * the implementation ignores later answers.
     */
    private suspend fun askUserToResolveConflict(
        conflict: SnapshotsClient.SnapshotConflict,
        callback: PlayGamesCloudSaveManager.ConflictResolverCallback<*>
    ): Result<Snapshot> {
        // The conflict's snapshot is offered as the server version and conflictingSnapshot as the
        // local one.
        val serverSnapshot = conflict.snapshot
        val localSnapshot = conflict.conflictingSnapshot
        return suspendCancellableCoroutine { cont ->
            val implCallback = ConflictResolveCallbackImpl(
                serverSnapshot = serverSnapshot,
                localSnapshot = localSnapshot,
                continuation = cont
            )

            callback.onConflict(conflict.conflictId, serverSnapshot, localSnapshot, implCallback)
        }
    }

    private const val MAX_CONFLICT_RESOLUTION_ATTEMPTS = 5

    /**
     * Closing carries the deferred to await before retrying the claim; the same shape holds for
     * DeleteResult and ClosingState below.
     */
    private sealed class OpeningResult {
        class Closing(val waitFor: CompletableDeferred<Unit>) : OpeningResult()
        object AlreadyOpen : OpeningResult()
        object OK : OpeningResult()
    }

    private sealed class DeleteResult {
        class Closing(val waitFor: CompletableDeferred<Unit>) : DeleteResult()
        object IsOpen : DeleteResult()
        object OK : DeleteResult()
    }

    private sealed class ClosingState {
        class Closing(val waitFor: CompletableDeferred<Unit>) : ClosingState()
        object AlreadyClosed : ClosingState()
        object OK : ClosingState()
    }
}
