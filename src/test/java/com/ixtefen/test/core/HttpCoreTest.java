/*
 * Checks the SDK's http layer against the stub backend: issuing and refreshing the device id, the
 * User-Agent header, request signing, and the host each environment resolves to. Tests reach the
 * backend through MSDK and LoginDelegate, then read CoreRoutes' device table and the backend's
 * request and served logs. gopDeviceId turns the callback API into a blocking call by settling the
 * host until a result arrives or ten seconds pass.
 */
package com.ixtefen.test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.http.ApiHostManager;
import com.ixtefen.sdk.android.http.ApiHostType;
import com.ixtefen.stubs.backend.CoreRoutes;
import com.ixtefen.stubs.backend.StubBackend;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** The http layer and the device id, against the stand-in backend. */
public class HttpCoreTest extends BridgeTest {

    @Test
    public void gopDeviceIdIssuedCachedAndRefreshed() {
        // The stand-in tells the SDK to refresh at once.
        CoreRoutes.refreshAfterSeconds = 0;
        // The second call must be answered from the SDK's store, since generate is served only
        // once.
        String id = gopDeviceId();
        assertEquals(Set.of(id), CoreRoutes.devices().keySet());
        assertEquals(id, gopDeviceId());
        assertEquals(1, count("device-id:generate"));

        // restoreLogin refreshes the device id first (and then finds no login to restore).
        CoreRoutes.refreshAfterSeconds = 3600;
        new LoginDelegate().restoreLogin();
        host.awaitUnity("OnRestoreLogin");
        assertEquals(1, CoreRoutes.devices().get(id).refreshes);

        // The answer (next refresh in an hour) was stored: no refresh the next time.
        UnityPlayer.clearMessages();
        new LoginDelegate().restoreLogin();
        host.awaitUnity("OnRestoreLogin");
        // Both restores together cause only one refresh, counted by path suffix in the served log.
        assertEquals(1, count("device-id:refresh"));
        assertEquals(id, gopDeviceId());
    }

    @Test
    public void userAgentAndSignatures() {
        SdkUnity.setExtraUserAgent(new String[]{"Unity 2022.3", "bad;agent"});
        // With a wrong key the stub refuses signed requests, so gopDeviceId resolves to an empty
        // string rather than timing out with null.
        SdkUnity.setApplicationKey("not-the-app-key");
        // Refused by the stand-in: nothing issued, nothing kept.
        assertEquals("", gopDeviceId());
        assertTrue(CoreRoutes.devices().isEmpty());
        // A signed OAUTH call: the SDK's error reaches Unity.
        new LoginDelegate().login(4);
        int code = JsonParser.parseString(host.awaitUnity("OnLogin")).getAsJsonObject().get("resultCode").getAsInt();
        assertNotEquals(0, code);

        // With the key set to empty, the device id is issued again, so requests pass the stub's
        // check once more.
        SdkUnity.setApplicationKey("");
        String id = gopDeviceId();
        assertEquals(Set.of(id), CoreRoutes.devices().keySet());

        Set<String> hosts = new TreeSet<>();
        // Every logged request, refused or served, must carry the SDK prefix and the accepted
        // extra agent but not the entry with a semicolon. Both hosts must appear in the log.
        for (StubBackend.Request request : host.backend.requests()) {
            String agent = request.header("User-Agent");
            assertTrue(agent, agent.startsWith("GarenaMSDK/5.15.2("));
            assertTrue(agent, agent.contains(";Unity 2022.3)"));
            assertTrue(agent, !agent.contains("bad;agent"));
            hosts.add(request.host);
        }
        assertEquals(Set.of("api.sdk.test", "oauth.sdk.test"), hosts);
    }

    @Test
    public void testAndDevHostsWithoutOverrides() {
        SdkUnity.overrideHost("");
        SdkUnity.overrideOAuthHost("");
        SdkUnity.setEnvironment(1);
        // With no overrides, environment 1 resolves to the test hosts and environment 2 to the dev
        // hosts; only the resolved names are checked.
        assertEquals("https://test-api.sdk.test", baseUrl(ApiHostType.COMMON));
        assertEquals("https://test-oauth.sdk.test", baseUrl(ApiHostType.OAUTH));
        // Those names lead nowhere here: the request fails without reaching the stand-in.
        assertEquals("", gopDeviceId());
        assertTrue(host.backend.requests().isEmpty());

        SdkUnity.setEnvironment(2);
        assertEquals("https://dev-api.sdk.test", baseUrl(ApiHostType.COMMON));
        assertEquals("https://dev-oauth.sdk.test", baseUrl(ApiHostType.OAUTH));

        // Setting the overrides again takes precedence over the environment's hosts.
        SdkUnity.overrideHost("http://api.sdk.test");
        SdkUnity.overrideOAuthHost("http://oauth.sdk.test");
        assertEquals("http://api.sdk.test", baseUrl(ApiHostType.COMMON));
        assertEquals("http://oauth.sdk.test", baseUrl(ApiHostType.OAUTH));
    }

    private String gopDeviceId() {
        AtomicReference<String> id = new AtomicReference<>();
        MSDK.getGOPDeviceID(result -> id.set(result.unwrap()));
        // Settles in 20 ms steps for at most ten seconds; a null return means no callback came in
        // time.
        long end = System.currentTimeMillis() + 10_000;
        while (id.get() == null && System.currentTimeMillis() < end) {
            host.settle(20);
        }
        return id.get();
    }

    private int count(String path) {
        // Counts served lines ending with the path, so a route is told apart by its suffix alone.
        return (int) host.backend.served().stream().filter(line -> line.endsWith(path)).count();
    }

    private static String baseUrl(ApiHostType type) {
        return ApiHostManager.INSTANCE.getHost(type).baseUrl();
    }
}
