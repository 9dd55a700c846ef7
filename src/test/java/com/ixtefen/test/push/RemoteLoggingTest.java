/*
 * Checks that error and warning lines flagged for reporting are uploaded to the backend stub
 * together with the guest's openId. Info lines and lines logged with reporting false are checked
 * to be absent.
 */
package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.ixtefen.sdk.android.log.Logger;
import com.ixtefen.stubs.backend.PushRoutes;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.util.UUID;

public class RemoteLoggingTest extends BridgeTest {

    /**
     * Lines logged for reporting are uploaded when their minute closes (a guest's uid tells the
     * server whose logs they are); info lines and lines logged without reporting stay local.
     */
    @Test
    public void reportedLinesAreUploadedWhenTheirMinuteCloses() {
        // Logging in as a guest gives the uid the upload is expected to carry.
        String openId = JsonParser.parseString(loginAsGuest()).getAsJsonObject().get("openId").getAsString();
        String mark = UUID.randomUUID().toString();
        Logger.e("error " + mark);
        // The flag true marks the warning for reporting, while the debug line two calls below
        // passes false.
        Logger.w("warning " + mark, true);
        Logger.i("info " + mark);
        Logger.d("unreported " + mark, false);

        PushRoutes.LogReport report = null;
        // Uploads happen when a minute closes, so the wait of up to 75 seconds covers a full
        // minute plus the upload.
        long end = System.currentTimeMillis() + 75_000;
        while (report == null && System.currentTimeMillis() < end) {
            host.settle(500);
            for (PushRoutes.LogReport r : PushRoutes.logReports()) {
                // The severity letter and the unique mark pick this run's upload out of reports
                // left by earlier runs.
                if (r.log.contains("E ") && r.log.contains("error " + mark)) report = r;
            }
        }
        assertNotNull("no upload holds the line", report);
        assertTrue(report.log.contains("warning " + mark));
        assertFalse(report.log.contains("info " + mark));
        assertFalse(report.log.contains("unreported " + mark));
        assertEquals(openId, report.openId);
    }
}
