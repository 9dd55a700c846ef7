// Stand-in for the Play Games app's screens (achievements, leaderboards, saved games), which
// Google Play Games Services v2 opens from the intents its clients give. It answers as the app
// does when the player is done: achievements and leaderboards are closed (RESULT_CANCELED); the
// saved-games selector picks the most recently saved game, or "new" when there is none and adding
// is allowed.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.List;

public class PlayGamesUiActivity extends Activity {
    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    static final String ACTION_SHOW_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";
    static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    static final String EXTRA_TITLE = "com.google.android.gms.games.TITLE";
    static final String EXTRA_ALLOW_CREATE = "com.google.android.gms.games.ALLOW_CREATE_SNAPSHOT";
    static final String EXTRA_ALLOW_DELETE = "com.google.android.gms.games.ALLOW_DELETE_SNAPSHOT";
    static final String EXTRA_MAX_SNAPSHOTS = "com.google.android.gms.games.MAX_SNAPSHOTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = String.valueOf(getIntent().getAction());
        synchronized (PlayGamesStandIn.class) {
            PlayGamesStandIn.screens.add(action);
        }
        if (ACTION_SHOW_SELECT_SNAPSHOT.equals(action)) {
            List<SnapshotMetadata> saved = SnapshotsClient.savedByRecency();
            if (!saved.isEmpty()) {
                setResult(RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, saved.get(0)));
            } else if (getIntent().getBooleanExtra(EXTRA_ALLOW_CREATE, false)) {
                setResult(RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
            } else {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
