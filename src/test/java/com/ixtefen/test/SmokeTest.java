package com.ixtefen.test;

import static org.junit.Assert.assertEquals;

import com.ixtefen.gmsdkunity.SdkUnity;

import org.junit.Test;

public class SmokeTest extends BridgeTest {
    @Test
    public void exitAppShowsDialog() {
        SdkUnity.exitApp();
        assertEquals("{\"resultCode\":0}", host.awaitUnity("OnShowExitDialog"));
    }

    @Test
    public void packageName() {
        assertEquals("com.ixtefen.game.fo4mvn", SdkUnity.getPackageName());
    }
}
