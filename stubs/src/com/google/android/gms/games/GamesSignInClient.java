// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.GamesSignInClient).
// Sign-in answers as the Play Games app does once the player agrees; the server auth code is a
// new one-time code for the signed-in player, issued by Google's server (the stand-in backend's
// token book).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.ixtefen.stubs.backend.ThirdPartyRoutes;

public class GamesSignInClient {
    GamesSignInClient(Activity activity) {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        synchronized (PlayGamesStandIn.class) {
            return Tasks.forResult(new AuthenticationResult(PlayGamesStandIn.authenticated));
        }
    }

    public Task<AuthenticationResult> signIn() {
        synchronized (PlayGamesStandIn.class) {
            PlayGamesStandIn.authenticated = true;
            return Tasks.forResult(new AuthenticationResult(true));
        }
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        synchronized (PlayGamesStandIn.class) {
            if (!PlayGamesStandIn.authenticated) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
            if (serverClientId == null || serverClientId.isEmpty()) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
            }
            return Tasks.forResult(ThirdPartyRoutes.platformToken(ThirdPartyRoutes.PLAY_GAMES, PlayGamesStandIn.playerId));
        }
    }
}
