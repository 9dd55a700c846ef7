package com.ixtefen.test.push;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.ixtefen.gmsdkunity.features.FirebaseCrashlyticsDelegate;
import com.ixtefen.sdk.android.BuildEnv;
import com.ixtefen.sdk.android.analytics.firebase.FirebaseAnalyticsManager;
import com.ixtefen.sdk.android.log.ExceptionReporter;
import com.ixtefen.sdk.android.log.Logger;
import com.ixtefen.test.BridgeTest;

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
        System.out.println("DEBUGGABLE " + BuildEnv.INSTANCE.isDebuggable() + " handler " + ExceptionReporter.INSTANCE.getReportHandler());
        System.out.println("SENTRY before " + io.sentry.Sentry.getLastEventId());
        ExceptionReporter.e(new IllegalStateException("probe-sentry"));
        System.out.println("SENTRY after " + io.sentry.Sentry.getLastEventId());
        FirebaseCrashlyticsDelegate.recordError("probe-crash");
        FirebaseAnalyticsManager.logEvent("probe_event", "k", "v");
        Logger.i("probe-file-line");
        host.settle(6000);
        File dir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        Files.walk(dir.getParentFile().toPath()).forEach(p -> System.out.println("FILE " + p + " " + p.toFile().length()));
        for (Throwable t : host.uncaught) t.printStackTrace(System.out);
    }
}
