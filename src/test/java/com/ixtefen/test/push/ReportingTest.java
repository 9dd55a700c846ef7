package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.ixtefen.sdk.android.analytics.firebase.FirebaseAnalyticsManager;
import com.ixtefen.sdk.android.analytics.sentry.SentryReportHandler;
import com.ixtefen.sdk.android.log.ExceptionReporter;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.util.List;

import io.sentry.Sentry;
import io.sentry.protocol.SentryId;

public class ReportingTest extends BridgeTest {

    /** An exception reported through ExceptionReporter is captured by Sentry (its handler). */
    @Test
    public void reportedExceptionIsCapturedBySentry() {
        assertTrue(ExceptionReporter.INSTANCE.getReportHandler() instanceof SentryReportHandler);
        SentryId before = Sentry.getLastEventId();
        ExceptionReporter.e(new IllegalStateException("inventory out of sync"));
        SentryId event = Sentry.getLastEventId();
        assertNotEquals(before, event);
        assertNotEquals(SentryId.EMPTY_ID, event);
    }

    /** Events logged through the analytics manager reach Firebase Analytics with their params. */
    @Test
    public void analyticsEventsAreLogged() {
        List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppMeasurementSdk.getInstance(host.app).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> logged.add(origin + " " + name + " " + params.getString("stage")));
        FirebaseAnalyticsManager.logEvent("stage_clear", "stage", "7");
        Bundle both = new Bundle();
        both.putString("stage", "8");
        FirebaseAnalyticsManager.logEvent("stage_fail", both);
        long end = System.currentTimeMillis() + 5_000;
        while (logged.size() < 2 && System.currentTimeMillis() < end) {
            host.settle(100);
        }
        assertEquals(List.of("app stage_clear 7", "app stage_fail 8"), logged);
    }

}
