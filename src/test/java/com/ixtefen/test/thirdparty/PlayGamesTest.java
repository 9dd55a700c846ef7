/*
 * Checks Play Games login and the recall feature end to end. Each test calls the Unity-side login
 * delegate or PlayGamesRecall, takes the reply as the next Unity message, and checks it against
 * the backend records and PlayGamesStandIn. The base class signs out of Play Games before and
 * after every test. playGamesLogin is therefore the shared first step, and the save and recall
 * tests depend on its session.
 */
package com.ixtefen.test.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.features.PlayGamesRecall;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.stubs.backend.Accounts;
import com.ixtefen.stubs.backend.ThirdPartyRoutes;

import org.junit.Test;

import java.util.Collections;

/** Play Games login and recall, through the bridge. */
public class PlayGamesTest extends ThirdPartyTest {

    /**
     * Logs in on login platform 14 and waits for OnLogin. Unless resultCode is 0 it fails, with
     * the whole message as the assertion text. It returns that message so callers can read its
     * accessToken and openId.
     */
    private JsonObject playGamesLogin() {
        login.login(14);
        JsonObject result = next("OnLogin");
        assertEquals(result.toString(), 0, code(result));
        return result;
    }

    @Test
    public void loginSignsInAndExchangesTheAuthCode() {
        JsonObject result = playGamesLogin();
        assertTrue(PlayGamesStandIn.isSignedIn());
        assertEquals(14, result.get("loginPlatform").getAsInt());
        // The exchange call must carry the auth code that PlayGamesStandIn handed out, recognised
        // by its pgs-code- prefix.
        assertTrue(last("/oauth/token/pgs/exchange").param("google_auth_code").startsWith("pgs-code-"));
        assertEquals(14, Accounts.byAccessToken(result.get("accessToken").getAsString()).platform);
    }

    @Test
    public void checkSignInState() {
        PlayGamesRecall.checkPlayGamesSignInState();
        // Before any login the check reports 3008; after playGamesLogin the same call reports 0
        // with the message Success.
        assertEquals(3008, code(next("OnCheckPlayGamesSignInState")));
        playGamesLogin();
        PlayGamesRecall.checkPlayGamesSignInState();
        JsonObject signedIn = next("OnCheckPlayGamesSignInState");
        assertEquals(0, code(signedIn));
        assertEquals("Success", signedIn.get("message").getAsString());
    }

    @Test
    public void saveTokenStoresTheSessionUnderTheRecallId() {
        JsonObject session = playGamesLogin();
        PlayGamesRecall.savePlayGamesToken();
        JsonObject saved = next("OnSavePlayGamesToken");
        assertEquals(saved.toString(), 0, code(saved));
        long uid = Accounts.byAccessToken(session.get("accessToken").getAsString()).uid;
        // Saving stores exactly one uid, the session's own, under the recall session id.
        assertEquals(Collections.singletonList(uid), ThirdPartyRoutes.recalled(PlayGamesStandIn.recallSessionId()));
    }

    @Test
    public void recallRestoresTheSavedLogin() {
        JsonObject session = playGamesLogin();
        PlayGamesRecall.savePlayGamesToken();
        assertEquals(0, code(next("OnSavePlayGamesToken")));
        // Logs out without going through Unity, then lets queued work run for 300 ms before the
        // recall.
        login.logoutDirectly();
        host.settle(300);

        PlayGamesRecall.recallPlayGamesLogin();
        JsonObject recalled = next("OnRecallPlayGamesLogin");
        assertEquals(recalled.toString(), 0, code(recalled));
        assertTrue(AccountManager.isLoggedIn());
        JsonObject record = JsonParser.parseString(login.getLoginRecord()).getAsJsonObject();
        assertEquals(session.get("openId"), record.get("openId"));
        assertEquals(14, record.get("loginPlatform").getAsInt());
    }
}
