// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.SnapshotsClient): saved
// games of the signed-in player, held in PlayGamesStandIn. Opening a name that another device saved
// since this device last saw it gives a conflict between the server's and this device's version.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every public method returns an already completed Task and reads or writes PlayGamesStandIn under
 * its class lock. The real client's Tasks complete later, from Play services.
 */
public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    private static final int MAX_COVER_IMAGE_SIZE = 800 * 1024;
    private static final int MAX_DATA_SIZE = 3 * 1024 * 1024;
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    private static final int STATUS_SNAPSHOT_COMMIT_FAILED = 26571;
    private static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 26576;

    private final Activity activity;

    SnapshotsClient(Activity activity) {
        this.activity = activity;
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        /** The server's version. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** This device's version. */
        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    /**
     * This is a constant returned at once, where the real client asks Play services for the limit;
     * the same holds for getMaxDataSize.
     */
    public Task<Integer> getMaxCoverImageSize() {
        return Tasks.forResult(MAX_COVER_IMAGE_SIZE);
    }

    public Task<Integer> getMaxDataSize() {
        return Tasks.forResult(MAX_DATA_SIZE);
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        Task<Intent> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        // The intent opens PlayGamesUiActivity inside this app rather than the Play Games app's
        // own saved-games screen.
        return Tasks.forResult(new Intent(activity, PlayGamesUiActivity.class)
                .setAction(PlayGamesUiActivity.ACTION_SHOW_SELECT_SNAPSHOT)
                .putExtra(PlayGamesUiActivity.EXTRA_TITLE, title)
                .putExtra(PlayGamesUiActivity.EXTRA_ALLOW_CREATE, allowAddButton)
                .putExtra(PlayGamesUiActivity.EXTRA_ALLOW_DELETE, allowDelete)
                .putExtra(PlayGamesUiActivity.EXTRA_MAX_SNAPSHOTS, maxSnapshots));
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        Task<AnnotatedData<SnapshotMetadataBuffer>> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        // forceReload is ignored: the list is always rebuilt from PlayGamesStandIn, where the real
        // client may answer from its cache unless a reload is forced.
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(savedByRecency()), false));
    }

    /** The server's saved games, most recently saved first (the order the Play Games app lists them). */
    static List<SnapshotMetadata> savedByRecency() {
        synchronized (PlayGamesStandIn.class) {
            List<SnapshotMetadata> list = new ArrayList<>();
            for (PlayGamesStandIn.StoredSnapshot stored : PlayGamesStandIn.server.values()) {
                list.add(stored.metadata());
            }
            list.sort((a, b) -> Long.compare(b.getLastModifiedTimestamp(), a.getLastModifiedTimestamp()));
            return list;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        Task<DataOrConflict<Snapshot>> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        synchronized (PlayGamesStandIn.class) {
            PlayGamesStandIn.StoredSnapshot onServer = PlayGamesStandIn.server.get(fileName);
            PlayGamesStandIn.StoredSnapshot onDevice = PlayGamesStandIn.device.get(fileName);
            if (onServer == null) {
                if (!createIfNotFound) {
                    return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
                }
                SnapshotMetadata metadata = new SnapshotMetadata(fileName, PlayGamesStandIn.newId("snapshot-"), null,
                        System.currentTimeMillis());
                return Tasks.forResult(new DataOrConflict<>(new Snapshot(metadata, new SnapshotContents(null)), null));
            }
            if (onDevice != null && !onDevice.snapshotId.equals(onServer.snapshotId)) {
                String conflictId = PlayGamesStandIn.newId("conflict-");
                PlayGamesStandIn.conflicts.put(conflictId, fileName);
                SnapshotConflict conflict = new SnapshotConflict(conflictId, opened(onServer), opened(onDevice));
                return Tasks.forResult(new DataOrConflict<>(null, conflict));
            }
            PlayGamesStandIn.device.put(fileName, onServer);
            return Tasks.forResult(new DataOrConflict<>(opened(onServer), null));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        Task<SnapshotMetadata> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        synchronized (PlayGamesStandIn.class) {
            SnapshotContents contents = snapshot.getSnapshotContents();
            byte[] data;
            try {
                data = contents.readFully();
            } catch (IOException e) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_COMMIT_FAILED, e.getMessage())));
            }
            contents.close();
            String name = snapshot.getMetadata().getUniqueName();
            PlayGamesStandIn.StoredSnapshot previous = PlayGamesStandIn.server.get(name);
            // Only the description from metadataChange is applied. Its cover image is dropped
            // here, while the real client saves it with the game.
            String description = metadataChange.getDescription() != null ? metadataChange.getDescription()
                    : previous != null ? previous.description : snapshot.getMetadata().getDescription();
            PlayGamesStandIn.StoredSnapshot stored = new PlayGamesStandIn.StoredSnapshot(name,
                    PlayGamesStandIn.newId("snapshot-"), data, description, System.currentTimeMillis());
            PlayGamesStandIn.server.put(name, stored);
            PlayGamesStandIn.device.put(name, stored);
            return Tasks.forResult(stored.metadata());
        }
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        snapshot.getSnapshotContents().close();
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        Task<String> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        synchronized (PlayGamesStandIn.class) {
            PlayGamesStandIn.StoredSnapshot removed = PlayGamesStandIn.server.remove(metadata.getUniqueName());
            PlayGamesStandIn.device.remove(metadata.getUniqueName());
            if (removed == null) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
            }
            return Tasks.forResult(removed.snapshotId);
        }
    }

    /**
     * The chosen version becomes the saved game on the server and on this device; it comes back
     * open, for the caller to write and commit.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        Task<DataOrConflict<Snapshot>> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        synchronized (PlayGamesStandIn.class) {
            String name = PlayGamesStandIn.conflicts.remove(conflictId);
            if (name == null || !name.equals(snapshot.getMetadata().getUniqueName())) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_CONFLICT_MISSING)));
            }
            byte[] data;
            try {
                data = snapshot.getSnapshotContents().readFully();
            } catch (IOException e) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_COMMIT_FAILED, e.getMessage())));
            }
            PlayGamesStandIn.StoredSnapshot resolved = new PlayGamesStandIn.StoredSnapshot(name,
                    PlayGamesStandIn.newId("snapshot-"), data, snapshot.getMetadata().getDescription(),
                    System.currentTimeMillis());
            PlayGamesStandIn.server.put(name, resolved);
            PlayGamesStandIn.device.put(name, resolved);
            return Tasks.forResult(new DataOrConflict<>(opened(resolved), null));
        }
    }

    private static Snapshot opened(PlayGamesStandIn.StoredSnapshot stored) {
        return new Snapshot(stored.metadata(), new SnapshotContents(stored.data));
    }

    private static <T> Task<T> signInRequired() {
        synchronized (PlayGamesStandIn.class) {
            if (!PlayGamesStandIn.authenticated) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
            return null;
        }
    }
}
