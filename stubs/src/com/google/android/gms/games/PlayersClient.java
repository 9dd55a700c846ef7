// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.PlayersClient).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient(Activity activity) {
    }

    /**
     * This Task is already complete when returned, while the real client's Task completes later,
     * after a call to Play services.
     */
    public Task<String> getCurrentPlayerId() {
        synchronized (PlayGamesStandIn.class) {
            if (!PlayGamesStandIn.authenticated) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
            return Tasks.forResult(PlayGamesStandIn.playerId);
        }
    }
}
