// Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games-v2),
// which the registry does not serve. This class holds what the Play Games app and Google's
// servers would hold for the one player on this device: the sign-in, the recall session, the
// achievements and scores sent, and the saved games. Tests may read it and reset it.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayGamesStandIn {
    private PlayGamesStandIn() {
    }

    static boolean authenticated;
    static String playerId = newId("player-");
    static String recallSessionId = newId("recall-");
    static final Map<String, Boolean> unlocked = new LinkedHashMap<>();
    static final Map<String, Integer> increments = new LinkedHashMap<>();
    static final Map<String, Long> scores = new LinkedHashMap<>();
    /** Saved games as the server holds them, by unique name. */
    static final Map<String, StoredSnapshot> server = new LinkedHashMap<>();
    /** Saved games as this device last saw them, by unique name. */
    static final Map<String, StoredSnapshot> device = new LinkedHashMap<>();
    /** Conflicts handed out and not resolved yet: conflict id to unique name. */
    static final Map<String, String> conflicts = new LinkedHashMap<>();
    /** The Play Games screens shown, by action, oldest first. */
    static final List<String> screens = new ArrayList<>();

    /** One stored version of a saved game. */
    static final class StoredSnapshot {
        final String uniqueName;
        final String snapshotId;
        final byte[] data;
        final String description;
        final long lastModified;

        StoredSnapshot(String uniqueName, String snapshotId, byte[] data, String description, long lastModified) {
            this.uniqueName = uniqueName;
            this.snapshotId = snapshotId;
            this.data = data;
            this.description = description;
            this.lastModified = lastModified;
        }

        SnapshotMetadata metadata() {
            return new SnapshotMetadata(uniqueName, snapshotId, description, lastModified);
        }
    }

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** Forgets the sign-in and everything sent, as on a new device with a new player. */
    public static synchronized void reset() {
        authenticated = false;
        playerId = newId("player-");
        recallSessionId = newId("recall-");
        unlocked.clear();
        increments.clear();
        scores.clear();
        server.clear();
        device.clear();
        conflicts.clear();
        screens.clear();
    }

    public static synchronized boolean isSignedIn() {
        return authenticated;
    }

    /** The player's recall session id for this game. */
    public static synchronized String recallSessionId() {
        return recallSessionId;
    }

    public static synchronized List<String> shownScreens() {
        return new ArrayList<>(screens);
    }

    public static synchronized Map<String, Boolean> unlockedAchievements() {
        return new LinkedHashMap<>(unlocked);
    }

    public static synchronized Map<String, Integer> achievementSteps() {
        return new LinkedHashMap<>(increments);
    }

    public static synchronized Map<String, Long> submittedScores() {
        return new LinkedHashMap<>(scores);
    }

    /** The saved game the server holds under that name, or null. */
    public static synchronized byte[] savedData(String uniqueName) {
        StoredSnapshot stored = server.get(uniqueName);
        return stored == null ? null : stored.data.clone();
    }

    public static synchronized String savedDescription(String uniqueName) {
        StoredSnapshot stored = server.get(uniqueName);
        return stored == null ? null : stored.description;
    }

    /**
     * Another device of the same player saves that game: the server's version moves on, and this
     * device's next open of that name meets a conflict.
     */
    public static synchronized void saveFromOtherDevice(String uniqueName, byte[] data, String description) {
        server.put(uniqueName, new StoredSnapshot(uniqueName, newId("snapshot-"), data.clone(), description,
                System.currentTimeMillis()));
    }
}
