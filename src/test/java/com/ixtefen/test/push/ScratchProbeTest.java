package com.ixtefen.test.push;

import com.ixtefen.sdk.android.log.Logger;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ScratchProbeTest extends BridgeTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        loginAsGuest();
        Logger.e("probe-gop-line");
        long end = System.currentTimeMillis() + 70_000;
        while (System.currentTimeMillis() < end && com.ixtefen.stubs.backend.PushRoutes.logReports().isEmpty()) host.settle(500);
        System.out.println("REPORTS " + com.ixtefen.stubs.backend.PushRoutes.logReports().size());
        for (Throwable t : host.uncaught) t.printStackTrace(System.out);
    }
}
