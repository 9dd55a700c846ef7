// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.AchievementsClient):
// records what is unlocked and incremented for the signed-in player; its screen is the stand-in
// Play Games UI (PlayGamesUiActivity).
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final Activity activity;

    AchievementsClient(Activity activity) {
        this.activity = activity;
    }

    public void unlock(String id) {
        synchronized (PlayGamesStandIn.class) {
            if (PlayGamesStandIn.authenticated) {
                PlayGamesStandIn.unlocked.put(id, true);
            }
        }
    }

    public void increment(String id, int numSteps) {
        synchronized (PlayGamesStandIn.class) {
            if (PlayGamesStandIn.authenticated) {
                Integer steps = PlayGamesStandIn.increments.get(id);
                PlayGamesStandIn.increments.put(id, (steps == null ? 0 : steps) + numSteps);
            }
        }
    }

    public Task<Intent> getAchievementsIntent() {
        synchronized (PlayGamesStandIn.class) {
            if (!PlayGamesStandIn.authenticated) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
        }
        return Tasks.forResult(new Intent(activity, PlayGamesUiActivity.class)
                .setAction(PlayGamesUiActivity.ACTION_VIEW_ACHIEVEMENTS));
    }
}
