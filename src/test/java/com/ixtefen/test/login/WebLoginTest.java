/*
 * Drives web sign-in logins by passing JSON parameters to LoginDelegate.login(String). For each
 * login the host runs the pending work, presses a button on the page, and the test waits for
 * OnLogin. The tests cover successful logins for platforms 1, 13 and 10, cancelling by the back
 * key or the Cancel button, and a banned person. served counts show which token endpoint each
 * login used.
 */
package com.ixtefen.test.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.stubs.backend.LoginRoutes;

import org.junit.Test;

public class WebLoginTest extends LoginBridgeTest {

    /**
     * Logs in with the given JSON parameters, presses "Sign in" on the page, and returns the
     * OnLogin message.
     */
    private JsonObject signIn(String params) {
        new LoginDelegate().login(params);
        host.pump();
        host.browse("Sign in");
        return next("OnLogin");
    }

    @Test
    public void garenaAccountLogin() {
        JsonObject login = signIn("{\"platform\":1,\"pageTitle\":\"Garena\"}");
        assertEquals(0, login.get("resultCode").getAsInt());
        assertEquals(1, login.get("loginPlatform").getAsInt());
        assertEquals(LoginRoutes.person(1).openId, login.get("openId").getAsString());
        // A platform 1 login makes exactly one token exchange request.
        assertEquals(1, served("/oauth/token/exchange"));
    }

    @Test
    public void emailLogin() {
        new LoginDelegate().login("{\"platform\":13,\"shouldShowConnect\":true}");
        host.pump();
        // The top activity's class name is also the assertion message, so a failure shows which
        // screen was on top instead.
        assertTrue(host.top().getClass().getSimpleName(), host.top().getClass().getSimpleName().equals("LoginWebAuthActivity"));
        // browse returns the address the page redirected to, here one that carries an
        // authorization code.
        assertTrue(host.browse("Sign in").startsWith("gop100001://auth/?code="));
        JsonObject login = next("OnLogin");
        assertEquals(13, login.get("loginPlatform").getAsInt());
        assertEquals(LoginRoutes.person(13).openId, login.get("openId").getAsString());
    }

    @Test
    public void appleLogin() {
        JsonObject login = signIn("{\"platform\":10,\"pageTitle\":\"Apple\"}");
        assertEquals(10, login.get("loginPlatform").getAsInt());
        assertEquals(LoginRoutes.person(10).openId, login.get("openId").getAsString());
        // A platform 10 login makes exactly one inspect request.
        assertEquals(1, served("/oauth/token/inspect"));
    }

    @Test
    public void cancelledPagesGiveTheCancelError() {
        new LoginDelegate().login("{\"platform\":1}");
        host.pump();
        // The back key on the platform 1 page and the Cancel button on the platform 10 page both
        // give USER_CANCELLED.
        host.back();
        assertEquals(CommonError.USER_CANCELLED.getCode(), next("OnLogin").get("resultCode").getAsInt());

        new LoginDelegate().login("{\"platform\":10}");
        host.pump();
        host.browse("Cancel");
        assertEquals(CommonError.USER_CANCELLED.getCode(), next("OnLogin").get("resultCode").getAsInt());
    }

    @Test
    public void bannedPersonIsRefused() {
        // Banning platform 1's person makes the login answer USER_BANNED before any token exchange
        // request is made.
        LoginRoutes.person(1).banned = true;
        JsonObject login = signIn("{\"platform\":1}");
        assertEquals(LoginError.USER_BANNED.getCode(), login.get("resultCode").getAsInt());
        assertEquals(0, served("/oauth/token/exchange"));
    }
}
