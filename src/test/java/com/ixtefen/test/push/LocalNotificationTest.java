/*
 * Tests local notifications end to end against Robolectric's alarm and notification shadows. A
 * test grants what it needs, schedules through PushDelegate, reads the result from the Unity
 * callback, and then inspects or fires the scheduled alarm. Firing an alarm, then pumping the
 * host's looper, runs the app's receiver, whose result shows up either as a shown notification or
 * as an OnNotificationReceived message to Unity. The base class resets exact-alarm permission, the
 * tracked notifications and the message handler before each test, so a test starts with no
 * permissions unless it grants them.
 */
package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.graphics.drawable.Icon;

import com.google.gson.JsonObject;
import com.ixtefen.example.PlayServices;
import com.ixtefen.gmsdkunity.features.PushDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class LocalNotificationTest extends PushBridgeTest {

    /**
     * The base setup turns exact alarms off before every test, so a test that expects an exact
     * alarm must call this first.
     */
    private void allowNotifications() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * Schedules with the three trailing flags false and returns the parsed
     * OnScheduleLocalNotificationCallback message. schedulingRules shows that, with these flags, a
     * missing exact-alarm permission makes the call fail rather than fall back.
     */
    private JsonObject schedule(long atSeconds, String title, String message, int id) {
        PushDelegate.scheduleNotification(atSeconds, title, message, id, false, false, false);
        return unity("OnScheduleLocalNotificationCallback");
    }

    /** Without a game handler, a fired local notification is shown with the configured icons. */
    @Test
    public void firedNotificationIsShownWithTheConfiguredIcons() throws IOException {
        allowNotifications();
        // Passes encoded PNG bytes for the large and small icons, so both icons are checked as
        // bitmaps rather than as resources.
        PushDelegate.setPushConfig(1, png(96, Color.BLUE), png(24, Color.WHITE));
        long at = nowSeconds() + 60;
        assertEquals("Success", schedule(at, "Energy full", "Come back to play", 7).get("message").getAsString());

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The schedule time is in seconds and the alarm time in milliseconds, so a time of 1000 s
        // becomes a trigger of 1,000,000 ms.
        assertEquals(at * 1000, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        alarms().fireAlarm(alarm);
        // Firing only queues the receiver's work; pumping the looper lets the notification be
        // posted before it is read.
        host.pump();

        Notification shown = notifications().getNotification(7);
        assertNotNull(shown);
        assertEquals("Energy full", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back to play", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The configured small icon came as bitmap bytes, so the shown icon is a bitmap icon.
        assertEquals(Icon.TYPE_BITMAP, shown.getSmallIcon().getType());
        assertNotNull(shown.getLargeIcon());
    }

    /** With the game's handler, FCM messages and fired local notifications go to Unity instead. */
    @Test
    public void gameHandlerGetsFcmMessagesAndFiredNotifications() {
        allowNotifications();
        // Once a handler is set, messages are no longer posted as notifications; the last
        // assertion checks that id 8 was never shown.
        PushDelegate.setNotificationHandler();
        PlayServices.sendMessage("Weekend sale", "Everything half price");
        JsonObject fcm = unity("OnNotificationReceived");
        assertEquals("Weekend sale", fcm.get("title").getAsString());
        assertEquals("Everything half price", fcm.get("message").getAsString());

        schedule(nowSeconds() + 60, "Raid", "Starts in five minutes", 8);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        JsonObject local = unity("OnNotificationReceived");
        assertEquals(8, local.get("id").getAsInt());
        assertEquals("Raid", local.get("title").getAsString());
        assertNull(notifications().getNotification(8));
    }

    /** Rescheduling an id replaces its alarm (the new one still fires); cancels remove alarms. */
    @Test
    public void reschedulingReplacesAnIdAndCancelsRemoveAlarms() {
        allowNotifications();
        long first = nowSeconds() + 60;
        long later = nowSeconds() + 120;
        schedule(first, "Old", "old text", 9);
        // The second call reuses id 9, so three schedule calls leave two alarms: one for id 9 and
        // one for id 10.
        schedule(later, "New", "new text", 9);
        schedule(first, "Other", "other text", 10);
        assertEquals(2, alarms().getScheduledAlarms().size());

        PushDelegate.cancelLocalNotification(10);
        List<ScheduledAlarm> left = alarms().getScheduledAlarms();
        assertEquals(1, left.size());
        // The one alarm left has the later time, so the rescheduled id 9 kept its new time rather
        // than the first.
        assertEquals(later * 1000, left.get(0).getTriggerAtMs());
        alarms().fireAlarm(left.get(0));
        host.pump();
        // The shown text is the second call's, so the replacement carried the new content as well
        // as the new time.
        assertEquals("new text", notifications().getNotification(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        schedule(later, "A", "a", 11);
        schedule(later, "B", "b", 12);
        // One call removes both the alarms just set and any notification already shown, including
        // id 9's.
        PushDelegate.cancelAllNotifications();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /** A past time is refused; without exact alarms the strategy decides: fail or inexact alarm. */
    @Test
    public void schedulingRules() {
        // Only the notification permission is granted here; exact alarms stay off from the base
        // setup.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A time one second in the past is refused with 1006 before any permission check can
        // matter.
        assertEquals(1006, schedule(nowSeconds() - 1, "Late", "late", 13).get("resultCode").getAsInt());

        // With exact alarms off and no fallback, scheduling fails with 1001 and sets no alarm.
        assertEquals(1001, schedule(nowSeconds() + 60, "Exact", "exact", 14).get("resultCode").getAsInt());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The last flag true lets the call fall back to an inexact alarm, which gets Robolectric's
        // heuristic window.
        PushDelegate.scheduleNotification(nowSeconds() + 60, "Inexact", "inexact", 15, false, false, true);
        assertEquals("Success", unity("OnScheduleLocalNotificationCallback").get("message").getAsString());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms().peekNextScheduledAlarm().getWindowLengthMs());
    }

    /**
     * Draws a filled circle of the given colour on a transparent square and returns it encoded as
     * PNG; 96 px stands in for a large icon and 24 px for a small one.
     */
    private static byte[] png(int size, Color color) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
