package com.ixtefen.test;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.ixtefen.example.Host;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.MSDKConfigs;
import com.ixtefen.sdk.android.login.AccountManagerInternal;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts each test as the game starts: the stand-in backend, the app's startup, the game activity,
 * and Unity's first calls (init, and the SDK pointed at the stand-in backend).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected Host host;

    @Before
    public void startGame() {
        UnityPlayer.clearMessages();
        host = Host.start();
        // The SDK's configs live in a static that outlasts a test: each test starts from the
        // defaults, as a fresh process does.
        MSDK.setConfigs(new MSDKConfigs.Builder().build());
        // So do the login session and the bridge's AccountManager (made on the first game
        // activity, whose scope and starts would otherwise serve every later test).
        AccountManagerInternal.INSTANCE.setActiveSession(null);
        try {
            java.lang.reflect.Field manager = LoginDelegate.class.getDeclaredField("accountManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SdkUnity.init(true);
        SdkUnity.overrideHost(Host.COMMON_HOST);
        SdkUnity.overrideOAuthHost(Host.OAUTH_HOST);
    }

    /**
     * Logs in as a guest as Unity does (a new guest account on the stand-in at the first call), and
     * returns the OnLogin JSON; fails the test unless its resultCode is 0. The message is taken off
     * the received list, so that a later awaitUnity("OnLogin") waits for a new one.
     */
    protected String loginAsGuest() {
        new LoginDelegate().login(4);
        // The first login of a run loads much of the SDK: it may take a while on a busy machine.
        String json = host.awaitUnity("OnLogin", 30_000);
        UnityPlayer.clearMessages();
        assertEquals(json, 0, JsonParser.parseString(json).getAsJsonObject().get("resultCode").getAsInt());
        return json;
    }
}
