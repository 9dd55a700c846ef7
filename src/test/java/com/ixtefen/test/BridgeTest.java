package com.ixtefen.test;

import com.ixtefen.example.Host;
import com.ixtefen.gmsdkunity.SdkUnity;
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
        SdkUnity.init(true);
        SdkUnity.overrideHost(Host.COMMON_HOST);
        SdkUnity.overrideOAuthHost(Host.OAUTH_HOST);
    }
}
