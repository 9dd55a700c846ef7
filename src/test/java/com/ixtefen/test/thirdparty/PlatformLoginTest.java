/*
 * Logs in through the bridge's login object with the LINE, VK and Google platform numbers and
 * reads the OnLogin and OnLogout replies. It checks each third-party SDK's own signed-in state on
 * both sides of logout. The backend side is checked through the requests it served and the
 * Accounts it keeps.
 */
package com.ixtefen.test.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.JsonObject;
import com.ixtefen.example.SignInApps;
import com.ixtefen.sdk.android.utils.MetaDataProvider;
import com.ixtefen.stubs.backend.Accounts;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;
import com.vk.api.sdk.VK;

import org.junit.Test;

/** LINE, VK and Google: the app's answer is exchanged for a session; logout signs out of the app. */
public class PlatformLoginTest extends ThirdPartyTest {

    @Test
    public void lineLoginAndLogout() {
        // Platform 6 is the LINE login here, and the reply must carry 6 back as loginPlatform.
        login.login(6);
        JsonObject first = next("OnLogin");
        assertEquals(first.toString(), 0, code(first));
        assertEquals(6, first.get("loginPlatform").getAsInt());
        assertEquals("v2.1", last("/oauth/token/line/exchange").param("version"));
        String channel = MetaDataProvider.INSTANCE.getLineChannelId();
        // The token sent to the exchange endpoint must be the one LINE stored for the configured
        // channel.
        assertEquals(LineAuthenticationActivity.readAccessToken(host.app, channel),
                last("/oauth/token/line/exchange").param("line_access_token"));

        login.logout();
        assertEquals(0, code(next("OnLogout")));
        // Logout must delete LINE's stored token for that channel.
        assertNull(LineAuthenticationActivity.readAccessToken(host.app, channel));

        // The same LINE user finds the same account.
        login.login(6);
        JsonObject again = next("OnLogin");
        assertEquals(first.get("openId"), again.get("openId"));
    }

    @Test
    public void vkLoginAndLogout() {
        // VK login with its permission list given as JSON; the session token must map to a backend
        // account.
        login.login("{\"platform\":5,\"androidVkPermissions\":[0]}");
        JsonObject result = next("OnLogin");
        assertEquals(result.toString(), 0, code(result));
        assertEquals(5, result.get("loginPlatform").getAsInt());
        assertNotNull(Accounts.byAccessToken(result.get("accessToken").getAsString()));
        assertTrue(VK.isLoggedIn());

        login.logout();
        assertEquals(0, code(next("OnLogout")));
        assertFalse(VK.isLoggedIn());
    }

    @Test
    public void googleLoginAndLogout() {
        login.login(8);
        host.pump();
        // Google sign-in starts with an outgoing GOOGLE_SIGN_IN intent; pumping lets it be sent
        // before SignInApps answers it.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", host.waiting().get(0).intent.getAction());
        SignInApps.googleSignIn("player@example.com");
        JsonObject result = next("OnLogin");
        assertEquals(result.toString(), 0, code(result));
        assertEquals(8, result.get("loginPlatform").getAsInt());
        // The session must belong to the account bound to the Google email that signed in.
        assertEquals(Accounts.byBinding(8, "player@example.com"),
                Accounts.byAccessToken(result.get("accessToken").getAsString()));
        assertNotNull(GoogleSignIn.getLastSignedInAccount(host.app));

        login.logout();
        assertEquals(0, code(next("OnLogout")));
        // Logout must also clear Google's last signed-in account.
        assertNull(GoogleSignIn.getLastSignedInAccount(host.app));
    }

    @Test
    public void googleCancelGivesCancelError() {
        login.login(8);
        host.pump();
        SignInApps.googleCancel();
        JsonObject result = next("OnLogin");
        // Cancelling Google's sign-in yields code 1002 in the OnLogin reply.
        assertEquals(result.toString(), 1002, code(result));
    }
}
