/*
 * Checks three reporting paths. An exception through ExceptionReporter must change Sentry's last
 * event id. Analytics events are caught by a measurement listener registered before logging. A
 * Crashlytics error is found by polling the files directory for an event file that holds the
 * error.
 */
package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.FirebaseApp;
import com.ixtefen.gmsdkunity.features.FirebaseCrashlyticsDelegate;
import com.ixtefen.sdk.android.analytics.firebase.FirebaseAnalyticsManager;
import com.ixtefen.sdk.android.analytics.sentry.SentryReportHandler;
import com.ixtefen.sdk.android.log.ExceptionReporter;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import io.sentry.Sentry;
import io.sentry.protocol.SentryId;

public class ReportingTest extends BridgeTest {

    /** An exception reported through ExceptionReporter is captured by Sentry (its handler). */
    @Test
    public void reportedExceptionIsCapturedBySentry() {
        // The handler check comes first so that a changed Sentry id can be credited to this
        // reporter.
        assertTrue(ExceptionReporter.INSTANCE.getReportHandler() instanceof SentryReportHandler);
        SentryId before = Sentry.getLastEventId();
        ExceptionReporter.e(new IllegalStateException("inventory out of sync"));
        SentryId event = Sentry.getLastEventId();
        assertNotEquals(before, event);
        // A changed id could still be the empty id, so both are asserted.
        assertNotEquals(SentryId.EMPTY_ID, event);
    }

    /** Events logged through the analytics manager reach Firebase Analytics with their params. */
    @Test
    public void analyticsEventsAreLogged() {
        // The listener can be called off the test thread, so the list must allow concurrent adds.
        List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppMeasurementSdk.getInstance(host.app).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> logged.add(origin + " " + name + " " + params.getString("stage")));
        FirebaseAnalyticsManager.logEvent("stage_clear", "stage", "7");
        Bundle both = new Bundle();
        both.putString("stage", "8");
        // The second event uses the Bundle form of logEvent, so both forms are covered.
        FirebaseAnalyticsManager.logEvent("stage_fail", both);
        long end = System.currentTimeMillis() + 5_000;
        // Waits up to five seconds for both events, settling the host between checks.
        while (logged.size() < 2 && System.currentTimeMillis() < end) {
            host.settle(100);
        }
        assertEquals(List.of("app stage_clear 7", "app stage_fail 8"), logged);
    }


    /**
     * An error Unity records through the bridge reaches Crashlytics, which writes it as a non-fatal
     * event of the open session.
     */
    @Test
    public void recordedErrorReachesCrashlytics() throws Exception {
        FirebaseCrashlyticsDelegate.recordError("boss fight desync");
        // Firebase keeps the app's context it started with for the rest of the process.
        Path files = FirebaseApp.getInstance().getApplicationContext().getFilesDir().toPath();
        // The reason is the string given to recordError, and the type shows it was recorded as a
        // plain Throwable.
        String expected = "\"type\":\"java.lang.Throwable\",\"reason\":\"boss fight desync\"";
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // The walk holds open directory handles, so it is closed on each round of the loop.
            try (Stream<Path> written = Files.walk(files)) {
                if (written.filter(f -> f.getFileName().toString().startsWith("event"))
                        .anyMatch(f -> readQuietly(f).contains(expected))) return;
            }
            host.settle(100);
        }
        fail("no Crashlytics event in " + files);
    }

    /**
     * Event files can be mid-write or removed while the walk runs, so a failed read counts as no
     * match and the loop tries again.
     */
    private static String readQuietly(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
