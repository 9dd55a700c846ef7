// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.LeaderboardsClient):
// keeps each leaderboard's best score of the signed-in player; its screens are the stand-in Play
// Games UI (PlayGamesUiActivity).
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final Activity activity;

    LeaderboardsClient(Activity activity) {
        this.activity = activity;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (PlayGamesStandIn.class) {
            if (PlayGamesStandIn.authenticated) {
                Long best = PlayGamesStandIn.scores.get(leaderboardId);
                if (best == null || score > best) {
                    PlayGamesStandIn.scores.put(leaderboardId, score);
                }
            }
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Task<Intent> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        return Tasks.forResult(new Intent(activity, PlayGamesUiActivity.class)
                .setAction(PlayGamesUiActivity.ACTION_VIEW_LEADERBOARD_SCORES)
                .putExtra(PlayGamesUiActivity.EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Task<Intent> denied = signInRequired();
        if (denied != null) {
            return denied;
        }
        return Tasks.forResult(new Intent(activity, PlayGamesUiActivity.class)
                .setAction(PlayGamesUiActivity.ACTION_VIEW_LEADERBOARDS));
    }

    private static Task<Intent> signInRequired() {
        synchronized (PlayGamesStandIn.class) {
            if (!PlayGamesStandIn.authenticated) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
            return null;
        }
    }
}
