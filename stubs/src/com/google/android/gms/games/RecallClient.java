// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.RecallClient): the
// recall session id belongs to the player and stays the same for this game.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.recall.RecallAccess;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecallClient {
    RecallClient(Activity activity) {
    }

    public Task<RecallAccess> requestRecallAccess() {
        synchronized (PlayGamesStandIn.class) {
            if (!PlayGamesStandIn.authenticated) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
            return Tasks.forResult(new RecallAccess(PlayGamesStandIn.recallSessionId));
        }
    }
}
