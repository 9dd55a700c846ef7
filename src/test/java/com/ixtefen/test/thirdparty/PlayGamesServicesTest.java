/*
 * Signs in to Play Games before each test, then calls the SDK's achievement, leaderboard and
 * saved-game managers and checks what PlayGamesStandIn recorded. Callback calls are wrapped in
 * await, which gets a lambda that hands the SDK a callback. Saves take a conflict resolver built
 * by resolver. It forwards results and, when given a holder, keeps the server's snapshot and
 * records it there.
 */
package com.ixtefen.test.thirdparty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.snapshot.Snapshot;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.login.pgs.PlayGamesAchievementManager;
import com.ixtefen.sdk.android.login.pgs.PlayGamesCloudSaveManager;
import com.ixtefen.sdk.android.login.pgs.PlayGamesLeaderboardManager;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Achievements, leaderboards and saved games, through the SDK's own API as the game calls it. */
public class PlayGamesServicesTest extends ThirdPartyTest {

    @Before
    public void signedInToPlayGames() {
        // Platform 14 is the Play Games login, and every test needs it to succeed first.
        login.login(14);
        assertEquals(0, code(next("OnLogin")));
    }

    @Test
    public void achievements() {
        PlayGamesAchievementManager achievements = new PlayGamesAchievementManager(host.game);
        assertTrue(this.<String>await(cb -> achievements.unlockAchievement("first-win", cb)).isSuccess());
        // Incrementing by 3 from nothing must leave 3 recorded steps.
        assertTrue(this.<String>await(cb -> achievements.incrementAchievement("hundred-wins", 3, cb)).isSuccess());
        // Opening achievements must be recorded once, as the VIEW_ACHIEVEMENTS screen.
        assertTrue(this.<String>await(cb -> achievements.openAchievement(cb)).isSuccess());
        assertEquals(Collections.singletonMap("first-win", true), PlayGamesStandIn.unlockedAchievements());
        assertEquals(Collections.singletonMap("hundred-wins", 3), PlayGamesStandIn.achievementSteps());
        assertEquals(Collections.singletonList("com.google.android.gms.games.VIEW_ACHIEVEMENTS"),
                PlayGamesStandIn.shownScreens());
    }

    @Test
    public void leaderboards() {
        PlayGamesLeaderboardManager leaderboards = new PlayGamesLeaderboardManager(host.game);
        // submitScore takes no callback, so nothing is awaited; the score is checked through
        // PlayGamesStandIn below.
        leaderboards.submitScore("weekly", 4200L);
        assertTrue(this.<String>await(cb -> leaderboards.openLeaderboard("weekly", cb)).isSuccess());
        assertTrue(this.<String>await(cb -> leaderboards.openAllLeaderBoard(cb)).isSuccess());
        assertEquals(Collections.singletonMap("weekly", 4200L), PlayGamesStandIn.submittedScores());
        // Screens are recorded in the order opened: the single leaderboard first, then the list of
        // all.
        assertEquals(Arrays.asList("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES",
                "com.google.android.gms.games.VIEW_LEADERBOARDS"), PlayGamesStandIn.shownScreens());
    }

    @Test
    public void saveLoadAndSelect() {
        PlayGamesCloudSaveManager saves = new PlayGamesCloudSaveManager(host.game);
        byte[] data = bytes("level 7");
        // No holder is passed, so a conflict on this first save would raise an error instead of
        // being resolved.
        assertTrue(this.<String>await(cb -> saves.saveGame("slot1", data, "Chapter 2", null, resolver(cb, null))).isSuccess());
        assertArrayEquals(data, PlayGamesStandIn.savedData("slot1"));
        assertEquals("Chapter 2", PlayGamesStandIn.savedDescription("slot1"));

        Result<byte[]> loaded = this.<byte[]>await(cb -> saves.loadGame("slot1", resolver(cb, null)));
        // unwrap gives the loaded bytes, which must match what was saved.
        assertArrayEquals(data, loaded.unwrap());

        // The Play Games selector picks the latest saved game.
        AtomicReference<String> picked = new AtomicReference<>();
        saves.setSnapshotSelectorCallback(new PlayGamesCloudSaveManager.SnapshotSelectorCallback<String>() {
            @Override public void onCreateNew() { picked.set("new"); }
            @Override public void onLoadSnapshot(String name) { picked.set(name); }
            @Override public void onResult(Result<String> result) { picked.set(String.valueOf(result)); }
        });
        saves.displaySnapshotSelectorSystemUI("Saved games", true, true, 5);
        // Settling 300 ms lets the selector answer; onLoadSnapshot must receive slot1, not a
        // create-new or result call.
        host.settle(300);
        assertEquals("slot1", picked.get());
    }

    @Test
    public void conflictIsResolvedByThePlayersChoice() throws IOException {
        PlayGamesCloudSaveManager saves = new PlayGamesCloudSaveManager(host.game);
        assertTrue(this.<String>await(cb -> saves.saveGame("slot1", bytes("mine 1"), "", null, resolver(cb, null))).isSuccess());
        // Writing a different version from another device makes the next save to slot1 conflict.
        PlayGamesStandIn.saveFromOtherDevice("slot1", bytes("other device"), "tablet");

        AtomicReference<Snapshot> remote = new AtomicReference<>();
        assertTrue(this.<String>await(cb -> saves.saveGame("slot1", bytes("mine 2"), "", null, resolver(cb, remote))).isSuccess());
        // The resolver must have seen the other device's data as the remote snapshot.
        assertArrayEquals(bytes("other device"), remote.get().getSnapshotContents().readFully());
        // Even with the remote version chosen, the stored slot ends with this save's bytes.
        assertArrayEquals(bytes("mine 2"), PlayGamesStandIn.savedData("slot1"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Passes results to [cb]; on a conflict, keeps the server's version (noted in [remote]). */
    private static <T> PlayGamesCloudSaveManager.ConflictResolverCallback<T> resolver(
            Callback<T> cb, AtomicReference<Snapshot> remote) {
        return new PlayGamesCloudSaveManager.ConflictResolverCallback<T>() {
            @Override
            public void onConflict(String conflictId, Snapshot remoteSnapshot, Snapshot localSnapshot,
                                   PlayGamesCloudSaveManager.ConflictResolveCallback resolve) {
                // A null holder means the caller expects no conflict, so one raises an
                // AssertionError naming its id.
                if (remote == null) throw new AssertionError("unexpected conflict " + conflictId);
                remote.set(remoteSnapshot);
                // Chooses the remote snapshot by its id, which lets the pending save continue.
                resolve.onSelect(remoteSnapshot.getMetadata().getSnapshotId());
            }

            @Override
            public void onResult(Result<T> result) {
                cb.onResult(result);
            }
        };
    }
}
