package com.ixtefen.test.push;

import android.util.Log;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.ixtefen.example.PlayServices;
import com.ixtefen.gmsdkunity.features.FirebaseCrashlyticsDelegate;
import com.ixtefen.gmsdkunity.features.PushDelegate;
import com.ixtefen.sdk.android.analytics.firebase.FirebaseAnalyticsManager;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class ScratchProbeTest extends BridgeTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ShadowLog.setLoggable("FA-SVC", Log.VERBOSE);
        ShadowLog.setLoggable("FirebaseCrashlytics", Log.VERBOSE);
        ShadowLog.setLoggable("FirebaseMessaging", Log.VERBOSE);
        AppMeasurementSdk.getInstance(host.app).registerOnMeasurementEventListener(
                (origin, name, params, ts) -> System.out.println("MEASURE " + origin + " " + name + " " + params));
        FirebaseCrashlyticsDelegate.recordError("probe-crash");
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Throwable("probe-crash-direct"));
        FirebaseAnalyticsManager.logEvent("probe_event", "k", "v");
        PushDelegate.setNotificationHandler();
        PlayServices.sendMessage("T1", "B1");
        host.settle(15000);
        for (String[] m : UnityPlayer.messages()) System.out.println("UNITY " + m[1] + " " + m[2]);
        File dir = host.app.getFilesDir();
        Files.walk(new File(dir, ".crashlytics.v3").toPath()).filter(p -> p.toFile().isFile()).forEach(p -> {
            try {
                String s = new String(Files.readAllBytes(p));
                System.out.println("CFILE " + p + " " + s.length() + " has=" + s.contains("probe-crash") + " " + s.substring(0, Math.min(300, s.length())).replace('\n',' '));
            } catch (Exception e) { }
        });
        for (Throwable t : host.uncaught) t.printStackTrace(System.out);
    }
}
