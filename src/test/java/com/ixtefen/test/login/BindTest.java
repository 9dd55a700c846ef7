/*
 * Exercises BindDelegate's guest-binding and platform-binding calls against the test backend,
 * reading each result as the JSON message Unity receives through next. Every test except the first
 * check in platformBindingInfo logs in before binding, either as a guest through guest() or with
 * platform 1 through a web sign-in. The binding calls act on that session. Each call to next takes
 * the messages received so far off Unity's list, so the following wait matches only a later
 * message.
 */
package com.ixtefen.test.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.example.Host;
import com.ixtefen.gmsdkunity.BindDelegate;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.ixtefen.sdk.android.login.api.LoginScenario;
import com.ixtefen.sdk.android.login.storage.LoginSharedPref;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.stubs.backend.Accounts;
import com.ixtefen.stubs.backend.LoginRoutes;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class BindTest extends LoginBridgeTest {

    /**
     * Requests a V2 guest binding token for the given platform and returns its result message.
     * pump runs the pending work so the sign-in page is showing before browse presses its "Sign
     * in" button.
     */
    private JsonObject guestBindingToken(int platform) {
        BindDelegate.getGuestBindingTokenV2(platform);
        host.pump();
        host.browse("Sign in");
        return next("OnGetGuestBindingTokenResult");
    }

    /**
     * Parses the current login record from LoginDelegate into JSON, so a test can read which
     * platform and openId the game session holds.
     */
    private JsonObject record() {
        return JsonParser.parseString(new LoginDelegate().getLoginRecord()).getAsJsonObject();
    }

    @Test
    public void guestBindingToken() {
        guest();
        // The non-V2 call with platform 0 answers INVALID_PARAMETERS without showing a page, so
        // the test waits without any pump or browse.
        BindDelegate.getGuestBindingToken(0);
        assertEquals(CommonError.INVALID_PARAMETERS.getCode(), next("OnGetGuestBindingTokenResult").get("resultCode").getAsInt());

        JsonObject token = guestBindingToken(1);
        assertEquals(1, token.get("loginPlatform").getAsInt());
        assertEquals(LoginRoutes.person(1).openId, token.get("openId").getAsString());
        // the game's session is still the guest's
        assertEquals(4, record().get("loginPlatform").getAsInt());
    }

    @Test
    public void bindGuestSuccessMovesTheGuestToTheBoundAccount() {
        JsonObject login = guest();
        Accounts.Account guest = Accounts.byAccessToken(login.get("accessToken").getAsString());
        // Puts coins into the guest's server data, so the bind can be shown to carry them over to
        // the bound account.
        guest.data.put("coins", 120);
        guestBindingToken(1);

        // Reporting success after the token was obtained switches the session to platform 1's
        // person and removes the guest both on the server (byUid returns null) and on the device.
        BindDelegate.onBindGuestSuccess();
        assertEquals(0, next("OnBindGuestSuccess").get("resultCode").getAsInt());
        Accounts.Account bound = LoginRoutes.person(1);
        assertEquals(bound.openId, record().get("openId").getAsString());
        assertEquals(1, record().get("loginPlatform").getAsInt());
        assertEquals(120, bound.data.get("coins"));
        assertNull(Accounts.byUid(guest.uid));
        assertFalse(new LoginDelegate().hasGuestAccount());
    }

    @Test
    public void bindGuestFailureClearsTheBindSession() {
        guest();
        guestBindingToken(1);
        // After a failure report and a 200 ms settle, a later success report answers INVALID_TOKEN
        // and the session stays on platform 4.
        BindDelegate.onBindGuestFailure();
        host.settle(200);

        BindDelegate.onBindGuestSuccess();
        assertEquals(LoginError.INVALID_TOKEN.getCode(), next("OnBindGuestSuccess").get("resultCode").getAsInt());
        assertEquals(4, record().get("loginPlatform").getAsInt());
    }

    @Test
    public void platformBindingInfo() {
        // With nobody logged in, the call answers INVALID_LOGIN_STATUS.
        BindDelegate.getPlatformBindingInfo();
        assertEquals(LoginError.INVALID_LOGIN_STATUS.getCode(), next("OnGetPlatformBindingInfoResult").get("resultCode").getAsInt());

        new LoginDelegate().login(1);
        host.pump();
        host.browse("Sign in");
        next("OnLogin");
        BindDelegate.getPlatformBindingInfo();
        JsonObject info = next("OnGetPlatformBindingInfoResult");
        JsonObject bound = info.getAsJsonArray("boundedAccounts").get(0).getAsJsonObject();
        assertEquals(1, bound.get("platform").getAsInt());
        assertEquals(LoginRoutes.person(1).bindings.get(1).uid, bound.get("uid").getAsString());
        // The comparison is against the serialized JSON array, so both the order and the exact set
        // of platforms must match.
        assertEquals("[3,5,6,8,10,13,14,21]", info.get("availablePlatforms").toString());
    }

    @Test
    public void cancelledPlatformBindingKeepsTheLogin() {
        new LoginDelegate().login(1);
        host.pump();
        host.browse("Sign in");
        next("OnLogin");

        // Pressing Cancel on the platform 10 page gives USER_CANCELLED, and the platform 1 login
        // is kept.
        BindDelegate.getPlatformBindingToken(10);
        host.pump();
        host.browse("Cancel");
        assertEquals(CommonError.USER_CANCELLED.getCode(), next("OnGetPlatformBindingTokenResult").get("resultCode").getAsInt());
        assertEquals(1, record().get("loginPlatform").getAsInt());
    }

    @Test
    public void platformBindingTokenThenCompleted() throws Exception {
        new LoginDelegate().login(1);
        host.pump();
        host.browse("Sign in");
        // The access token is kept for the server-side bind request below.
        String accessToken = next("OnLogin").get("accessToken").getAsString();

        BindDelegate.getPlatformBindingToken(10);
        host.pump();
        host.browse("Sign in");
        JsonObject token = next("OnGetPlatformBindingTokenResult");
        assertEquals(10, token.get("loginPlatform").getAsInt());

        // the game server binds that platform account to the player's
        HttpURLConnection bind = (HttpURLConnection) new URL(Host.OAUTH_HOST + "/bind/app/platform/bind").openConnection();
        // setDoOutput lets the connection take a request body, and writing one makes
        // HttpURLConnection send a POST.
        bind.setDoOutput(true);
        try (OutputStream out = bind.getOutputStream()) {
            // The bind token is URL-encoded because it is placed in a form-encoded body.
            out.write(("access_token=" + accessToken + "&bind_token="
                    + URLEncoder.encode(token.get("accessToken").getAsString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and blocks until the backend replies.
        assertEquals(200, bind.getResponseCode());
        BindDelegate.onBindPlatformCompleted();
        // Once the completion is reported, no token remains stored for the APP_PLATFORM_BIND
        // scenario.
        assertNull(LoginSharedPref.Companion.build(LoginScenario.APP_PLATFORM_BIND).getToken());

        BindDelegate.getPlatformBindingInfo();
        // Two bound accounts are expected: platform 1 from the login and platform 10 from this
        // bind.
        assertEquals(2, next("OnGetPlatformBindingInfoResult").getAsJsonArray("boundedAccounts").size());
    }
}
