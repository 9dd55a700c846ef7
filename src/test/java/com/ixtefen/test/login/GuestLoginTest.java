/*
 * Tests guest login through LoginDelegate. The first guest login registers an account on the test
 * backend and keeps its uid and password on the device. Later login(4) calls reuse what was
 * stored. The tests also cover finding the guest back, deleting it, and the case where the guest's
 * password was changed on the server. served counts show how many backend requests each path made.
 */
package com.ixtefen.test.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.ixtefen.stubs.backend.Accounts;

import org.junit.Test;

public class GuestLoginTest extends LoginBridgeTest {

    @Test
    public void guestLoginStoresTheAccountAndReusesIt() {
        JsonObject first = guest();
        Accounts.Account guest = Accounts.byAccessToken(first.get("accessToken").getAsString());
        assertEquals(guest.openId, first.get("openId").getAsString());
        assertEquals(4, first.get("loginPlatform").getAsInt());
        assertEquals(4, first.get("primaryPlatform").getAsInt());
        // getGuestUID returns a string, so the numeric uid is converted before the comparison.
        assertEquals(String.valueOf(guest.uid), new LoginDelegate().getGuestUID());
        assertEquals(guest.password, new LoginDelegate().getGuestPassword());

        // The second platform 4 login needs no page. It returns the same openId and access token,
        // and over both logins the backend served one register request and one inspect request.
        new LoginDelegate().login(4);
        JsonObject second = next("OnLogin");
        assertEquals(guest.openId, second.get("openId").getAsString());
        assertEquals(first.get("accessToken"), second.get("accessToken"));
        assertEquals(1, served("/api/v2/oauth/guest:register"));
        assertEquals(1, served("/oauth/token/inspect"));
    }

    @Test
    public void guestAccountOperations() {
        JsonObject login = guest();
        Accounts.Account guest = Accounts.byAccessToken(login.get("accessToken").getAsString());
        LoginDelegate delegate = new LoginDelegate();
        assertTrue(delegate.hasGuestAccount());

        // findBackGuest answers with result 0 and the stored uid and password.
        delegate.findBackGuest();
        JsonObject found = next("OnFindBackGuestResult");
        assertEquals(0, found.get("resultCode").getAsInt());
        assertEquals(String.valueOf(guest.uid), found.get("uid").getAsString());
        assertEquals(guest.password, found.get("password").getAsString());

        // The deletion does not finish at once, so settle(300) waits before the checks. Afterwards
        // the password reads as an empty string and nobody is logged in.
        delegate.deleteGuest();
        host.settle(300);
        assertFalse(delegate.hasGuestAccount());
        assertEquals("", delegate.getGuestPassword());
        assertFalse(AccountManager.isLoggedIn());
        // the guest logged out directly: the server ended the session
        assertNull(Accounts.byAccessToken(login.get("accessToken").getAsString()));
    }

    @Test
    public void wrongGuestPasswordDeletesTheLocalGuest() {
        JsonObject login = guest();
        // The password is changed on the server account, so the one kept on the device no longer
        // matches it.
        Accounts.byAccessToken(login.get("accessToken").getAsString()).password = "changed elsewhere";
        new LoginDelegate().logoutDirectly();
        host.settle(300);

        // This login fails with GUEST_LOGIN_FAILED, and the failure also removes the guest kept on
        // the device.
        new LoginDelegate().login(4);
        JsonObject failed = next("OnLogin");
        assertEquals(LoginError.GUEST_LOGIN_FAILED.getCode(), failed.get("resultCode").getAsInt());
        assertFalse(new LoginDelegate().hasGuestAccount());
    }
}
