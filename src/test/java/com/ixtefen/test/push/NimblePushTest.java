/*
 * Tests the Nimble push bridge. One test creates the Nimble push SDK from its properties,
 * initialises it, schedules two local pushes (by duration and by clock time), and checks and
 * cancels them through the alarm shadow. The other test sends events through native callback
 * objects and reads them back from BaseNativeCallback's shared event list.
 */
package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.nimble.INimblePushSdk;
import com.ea.nimble.NimblePushSdk;
import com.ea.nimble.bridge.BaseNativeCallback;
import com.ea.nimble.bridge.FacebookNativeCallback;
import com.ea.nimble.bridge.PushTNGNativeCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class NimblePushTest extends PushBridgeTest {

    /** Created from PushSDK.properties, Nimble's push forwards local pushes to the Nexon push. */
    @Test
    public void nimblePushForwardsLocalPushesToNexon() {
        NimblePushSdk nimble = NimblePushSdk.getInstance();
        // The implementation is picked during creation; the name check shows the Nexon push was
        // chosen.
        nimble.createSdk(host.app);
        assertEquals("NexonPushSdk", nimble.getName());
        nimble.initApp(host.app, false);
        assertEquals(INimblePushSdk.State.INITED, nimble.getState());
        assertEquals("", nimble.getPushToken());

        long before = System.currentTimeMillis();
        // The test reads the last values as 2 hours and 30 minutes: (2 × 60 + 30) × 60,000 =
        // 9,000,000 ms after the moment taken just before.
        nimble.localPushByDuration(21, "Stamina refilled", 0, 0, 0, 2, 30, 0);
        // The month argument 3 is expected back as Calendar.MARCH, so this call takes months
        // counted from 1 while Calendar counts from 0.
        nimble.localPushByTime(22, "New season", 2031, 3, 1, 9, 0, 0);
        List<ScheduledAlarm> alarms = new ArrayList<>(alarms().getScheduledAlarms());
        // Sorting by trigger time fixes which alarm is the duration push, whatever order the
        // shadow lists them in.
        alarms.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
        assertEquals(2, alarms.size());
        long duration = (2 * 60 + 30) * 60_000L;
        // A one-minute tolerance covers the time spent between taking the start time and
        // scheduling.
        assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - before - duration) < 60_000);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarms.get(1).getTriggerAtMs());
        assertEquals(Arrays.asList(2031, Calendar.MARCH, 1, 9, 0), Arrays.asList(time.get(Calendar.YEAR),
                time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));

        nimble.cancelLocalPushByID(21);
        assertEquals(1, alarms().getScheduledAlarms().size());
        nimble.cancelAllLocalPush();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** The native bridges hand each event to native code under their callback id. */
    @Test
    public void nativeCallbacksForwardTheirEvents() {
        IPushListener push = new PushTNGNativeCallback(31);
        push.onConnectionError(500, "offline");
        push.onRegistrationSuccess(0, "registered");
        new FacebookNativeCallback(32).callback("{\"id\":\"7\"}", null);
        List<BaseNativeCallback.NativeEvent> events = BaseNativeCallback.getEvents();
        // The event list is shared and can hold events from earlier tests, so only the three
        // newest are compared.
        List<BaseNativeCallback.NativeEvent> last = events.subList(events.size() - 3, events.size());
        // Each event prints as its callback id followed by its arguments; the push listener's
        // events lead with a number that tells the listener methods apart, 0 and 2 here.
        assertEquals("31 [0, 500, offline]", last.get(0).toString());
        assertEquals("31 [2, 0, registered]", last.get(1).toString());
        assertEquals("32 [{\"id\":\"7\"}, null]", last.get(2).toString());
    }
}
