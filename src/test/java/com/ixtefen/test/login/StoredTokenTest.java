/*
 * Tests how login(4) treats the token kept from a guest login: when it is inspected, how it is
 * refreshed after it expires, and how the session closes when the refresh is refused. served
 * counts show which token endpoints the backend was asked for.
 */
package com.ixtefen.test.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.JsonObject;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.ixtefen.stubs.backend.Accounts;

import org.junit.Test;

public class StoredTokenTest extends LoginBridgeTest {

    @Test
    public void inspectsOnceTheIntervalHasPassed() {
        guest();
        // a granted token was never inspected
        new LoginDelegate().login(4);
        assertEquals(0, next("OnLogin").get("resultCode").getAsInt());
        // One inspect request has been served at this point.
        assertEquals(1, served("/oauth/token/inspect"));
        // within the interval (an hour) the stored token is used as it is
        new LoginDelegate().login(4);
        assertEquals(0, next("OnLogin").get("resultCode").getAsInt());
        // The count is still 1, so the second login made no new inspect request.
        assertEquals(1, served("/oauth/token/inspect"));
    }

    @Test
    public void refreshesWhenTheServerSaysTheTokenExpired() {
        JsonObject first = guest();
        Accounts.Account guest = Accounts.byAccessToken(first.get("accessToken").getAsString());
        // Marking the token expired on the backend makes the next login refresh it. The login gets
        // a new access token for the same account, after exactly one refresh request.
        Accounts.expire(first.get("accessToken").getAsString());

        new LoginDelegate().login(4);
        JsonObject login = next("OnLogin");
        assertEquals(0, login.get("resultCode").getAsInt());
        assertNotEquals(first.get("accessToken"), login.get("accessToken"));
        // byAccessToken with the new token must return the same account object as the original
        // guest.
        assertEquals(guest, Accounts.byAccessToken(login.get("accessToken").getAsString()));
        assertEquals(1, served("/oauth/token/refresh"));
    }

    @Test
    public void failedRefreshClosesTheSession() {
        JsonObject first = guest();
        // the session ended on the server (its refresh token with it)
        Accounts.revoke(first.get("accessToken").getAsString());

        new LoginDelegate().login(4);
        // the server refuses the refresh token: invalid grant
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT.getCode(), next("OnLogin").get("resultCode").getAsInt());
        // After the refused refresh the SDK is logged out, and the last login record is null.
        assertFalse(AccountManager.isLoggedIn());
        assertEquals(null, AccountManager.getLastLoginRecord());
    }
}
