/*
 * Covers LoginDelegate's session calls (restore, login record, the two logout paths, available
 * platforms) and SdkUnity's server recommendation. The restore and recommendation tests check the
 * logged-out answer first, then log in as a guest and repeat the call to get a successful result.
 */
package com.ixtefen.test.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.ixtefen.stubs.backend.Accounts;

import org.junit.Test;

import java.util.Arrays;

public class SessionTest extends LoginBridgeTest {

    @Test
    public void restoreLogin() {
        // With no login stored yet, restoring answers INVALID_TOKEN.
        new LoginDelegate().restoreLogin();
        assertEquals(LoginError.INVALID_TOKEN.getCode(), next("OnRestoreLogin").get("resultCode").getAsInt());

        JsonObject login = guest();
        new LoginDelegate().restoreLogin();
        JsonObject restored = next("OnRestoreLogin");
        assertEquals(0, restored.get("resultCode").getAsInt());
        assertEquals(login.get("openId"), restored.get("openId"));
    }

    @Test
    public void loginRecordAndLogout() {
        JsonObject login = guest();
        JsonObject record = JsonParser.parseString(new LoginDelegate().getLoginRecord()).getAsJsonObject();
        assertEquals(login.get("accessToken"), record.get("accessToken"));

        // logout reports through OnLogout. Afterwards the record's loginPlatform reads 0, and the
        // backend no longer knows the access token.
        new LoginDelegate().logout();
        assertEquals(0, next("OnLogout").get("resultCode").getAsInt());
        assertFalse(AccountManager.isLoggedIn());
        assertEquals(0, JsonParser.parseString(new LoginDelegate().getLoginRecord()).getAsJsonObject().get("loginPlatform").getAsInt());
        assertNull(Accounts.byAccessToken(login.get("accessToken").getAsString()));
    }

    @Test
    public void logoutDirectly() {
        JsonObject login = guest();
        // Instead of waiting for a Unity message, the test gives a fixed settle(300). Afterwards
        // the last login record is null rather than an empty record.
        new LoginDelegate().logoutDirectly();
        host.settle(300);
        assertFalse(AccountManager.isLoggedIn());
        assertNull(AccountManager.getLastLoginRecord());
        assertNull(Accounts.byAccessToken(login.get("accessToken").getAsString()));
    }

    @Test
    public void availableLoginPlatforms() {
        new LoginDelegate().getAvailableLoginPlatforms();
        JsonObject result = next("OnGetAvailableLoginPlatforms");
        // the server's list, less mobile number (21), which has no component here
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 8, 10, 13, 14).toString(), result.get("platforms").toString().replace(",", ", "));
    }

    @Test
    public void serverRecommendation() {
        // Before any login this answers INVALID_TOKEN. After the guest login, "SG" yields the
        // country data checked below.
        SdkUnity.getServerRecommendation("en", "SG");
        assertEquals(LoginError.INVALID_TOKEN.getCode(), next("GetServerRecommendationResult").get("resultCode").getAsInt());

        guest();
        SdkUnity.getServerRecommendation("en", "SG");
        JsonObject data = next("GetServerRecommendationResult").getAsJsonObject("data");
        assertEquals("Singapore", data.get("country").getAsString());
        assertEquals("SG", data.get("countryCode").getAsString());
        assertEquals("sea", data.get("recommendedServer").getAsString());
    }
}
