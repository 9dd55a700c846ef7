package com.ixtefen.test.push;

import android.util.Log;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.ixtefen.sdk.android.analytics.firebase.FirebaseAnalyticsManager;
import com.ixtefen.sdk.android.log.Logger;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class ScratchProbeTest extends BridgeTest {
    @org.junit.BeforeClass
    public static void logs() { ShadowLog.stream = System.out; }

    @Test
    public void probe() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ShadowLog.setLoggable("FA-SVC", Log.VERBOSE);
        AppMeasurementSdk.getInstance(host.app).registerOnMeasurementEventListener(
                (origin, name, params, ts) -> System.out.println("MEASURE " + origin + " " + name + " " + params));
        FirebaseAnalyticsManager.logEvent("probe_event", "k", "v");
        Logger.i("probe-file-line");
        System.out.println("DEBUG " + Logger.INSTANCE.isDebugLogEnabled());
        host.settle(6000);
        Files.walk(host.app.getDataDir().toPath()).filter(p -> p.toFile().isFile() && (p.toString().contains("log") || p.toString().contains("measurement"))).forEach(p -> System.out.println("LFILE " + p + " " + p.toFile().length()));
        Files.walk(host.app.getDatabasePath("x").getParentFile().toPath()).forEach(p -> System.out.println("DB " + p));
    }
}
