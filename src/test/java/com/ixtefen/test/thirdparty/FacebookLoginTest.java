package com.ixtefen.test.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.google.gson.JsonObject;
import com.ixtefen.example.SignInApps;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.stubs.backend.Accounts;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class FacebookLoginTest extends ThirdPartyTest {

    /** Without a Facebook session the Facebook screen asks for Unity's permissions; Back cancels. */
    @Test
    public void loginAsksForUnitysPermissionsAndBackCancels() {
        login.login("{\"platform\":3,\"androidFacebookPermissions\":[1]}");
        host.pump();
        assertTrue(String.valueOf(host.top()), host.top() instanceof FacebookActivity);
        Bundle request = host.top().getIntent().getBundleExtra("com.facebook.LoginFragment:Request");
        LoginClient.Request asked = request.getParcelable("request");
        // Unity's one permission (Facebook adds openid to every login).
        assertEquals(new HashSet<>(Arrays.asList("openid", "email")), asked.getPermissions());

        host.back();
        JsonObject result = next("OnLogin");
        assertEquals(result.toString(), 1002, code(result));
        assertEquals(0, served("/oauth/token/facebook/exchange"));
    }

    /** The Facebook session's token is exchanged for the account bound to that Facebook user. */
    @Test
    public void facebookTokenIsExchangedForTheAccount() {
        String facebookToken = SignInApps.facebookSignedIn("fb-user-1");
        login.login(3);
        JsonObject result = next("OnLogin");
        assertEquals(result.toString(), 0, code(result));
        assertEquals(3, result.get("loginPlatform").getAsInt());
        assertEquals(facebookToken, last("/oauth/token/facebook/exchange").param("facebook_access_token"));
        assertEquals("true", last("/oauth/token/facebook/exchange").param("create_grant"));
        Accounts.Account account = Accounts.byAccessToken(result.get("accessToken").getAsString());
        assertEquals(account, Accounts.byBinding(3, "fb-user-1"));
        assertEquals(facebookToken, new AccountManager(host.game).getPlatformAccessToken(3));
    }

    /** A stored Facebook session near its expiry is renewed by exchanging the Facebook token again. */
    @Test
    public void sessionNearExpiryIsRefreshed() throws InterruptedException {
        SignInApps.facebookSignedIn("fb-user-2");
        login.login(3);
        JsonObject first = next("OnLogin");
        assertEquals(first.toString(), 0, code(first));

        // The game renews sessions that expire within 31 days (the stand-in's last 30) and
        // inspects them every time.
        MSDK.setConfigs(MSDK.getConfigs().newBuilder()
                .overrideRefreshTokenInterval(TimeUnit.DAYS.toMillis(31))
                .overrideInspectTokenInterval(1).build());
        Thread.sleep(1100);
        login.login(3);
        JsonObject renewed = next("OnLogin");
        assertEquals(renewed.toString(), 0, code(renewed));
        assertNotEquals(first.get("accessToken"), renewed.get("accessToken"));
        assertEquals(first.get("openId"), renewed.get("openId"));
        assertEquals(2, served("/oauth/token/facebook/exchange"));
    }

    /** Logout ends the session and signs out of Facebook too. */
    @Test
    public void logoutSignsOutOfFacebook() {
        SignInApps.facebookSignedIn("fb-user-3");
        login.login(3);
        JsonObject result = next("OnLogin");
        login.logout();
        assertEquals(0, code(next("OnLogout")));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Accounts.byAccessToken(result.get("accessToken").getAsString()));
        assertEquals("", new AccountManager(host.game).getPlatformAccessToken(3));
    }
}
