/*
 * Tests the permission side of push through PushDelegate: device checks, the notification
 * permission request, scheduling before a grant, the exact-alarm settings flow and the app
 * settings screen. Requests are seen as activities waiting on the host or as intents the host was
 * asked to open. The system's answer is played back with deliverResult, with the shadow permission
 * changed first so the app's state matches the answer. Results arrive as Unity messages read
 * through unity().
 */
package com.ixtefen.test.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.ixtefen.gmsdkunity.features.PushDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationPermissionTest extends PushBridgeTest {

    /**
     * The action the system's permission dialog is started with; the waiting activity is matched
     * against it.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void checksFollowTheDevice() {
        // Both checks start false because nothing is granted and the base setup turns exact alarms
        // off.
        assertTrue(PushDelegate.isAlarmServiceAvailable());
        assertFalse(PushDelegate.isNotificationPermissionGranted());
        assertFalse(PushDelegate.isExactNotificationAllowed());
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(PushDelegate.isNotificationPermissionGranted());
        assertTrue(PushDelegate.isExactNotificationAllowed());
    }

    /** The system asks the person; a grant reports success, a denial the denied error. */
    @Test
    public void requestNotificationPermissionReportsThePersonsAnswer() {
        PushDelegate.requestNotificationPermission();
        host.pump();
        // Pumping lets the delegate start the permission dialog, which then waits on the host with
        // this action.
        assertEquals(REQUEST_PERMISSIONS, host.waiting().get(0).intent.getAction());
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.deliverResult(Activity.RESULT_OK, answer(PackageManager.PERMISSION_GRANTED));
        assertEquals("Success", unity("OnRequestNotificationPermission").get("message").getAsString());

        // The denial resets the grant from the first round, so the second request meets the same
        // state as the first.
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushDelegate.requestNotificationPermission();
        host.pump();
        host.deliverResult(Activity.RESULT_OK, answer(PackageManager.PERMISSION_DENIED));
        // 1003 is the denied result, as in schedulingWithoutThePermission.
        assertEquals(1003, unity("OnRequestNotificationPermission").get("resultCode").getAsInt());
    }

    /** Without the permission, scheduling fails unless it asks; after a grant the scheduling result counts. */
    @Test
    public void schedulingWithoutThePermission() {
        // With the ask flag false and no permission, the call fails at once with 1003.
        PushDelegate.scheduleNotification(nowSeconds() + 60, "Unasked", "unasked", 17, false, false, false);
        assertEquals(1003, unity("OnScheduleLocalNotificationCallback").get("resultCode").getAsInt());

        // The ask flag true shows the permission dialog first; pumping lets it start.
        PushDelegate.scheduleNotification(nowSeconds() + 60, "Asked", "asked", 18, true, false, false);
        host.pump();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.deliverResult(Activity.RESULT_OK, answer(PackageManager.PERMISSION_GRANTED));
        // After the grant the scheduling itself runs and fails with 1001, because exact alarms are
        // still off, so no alarm is set.
        assertEquals(1001, unity("OnScheduleLocalNotificationCallback").get("resultCode").getAsInt());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * The exact-alarm settings screen opens; once the person allows exact alarms the system's
     * state-change broadcast brings the answer, and an alarm scheduled meanwhile is set exactly.
     */
    @Test
    public void exactAlarmPermissionComesFromTheSettingsScreen() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushDelegate.requestExactLocalNotificationPermission();
        long at = nowSeconds() + 60;
        // With this flag true the call reports Success even though exact alarms are off; the alarm
        // is held back until the grant arrives.
        PushDelegate.scheduleNotification(at, "Exact", "after the grant", 16, false, true, false);
        assertEquals("Success", unity("OnScheduleLocalNotificationCallback").get("message").getAsString());
        host.pump();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, host.outsideAsked.get(0).getAction());
        // No alarm exists yet, because exact alarms have not been allowed.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Changing the shadow flag alone notifies nobody; the system broadcast is what the waiting
        // receiver reacts to.
        host.app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        host.pump();
        assertEquals("Success", unity("OnRequestExactLocalNotificationPermission").get("message").getAsString());
        // The held-back alarm is now set for the requested time, converted from seconds to
        // milliseconds.
        assertEquals(at * 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void openSystemSettingsShowsTheAppsDetails() {
        PushDelegate.openSystemSettings();
        host.pump();
        Intent asked = host.outsideAsked.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, asked.getAction());
        // The settings screen is aimed at this app through a package: uri built from its package
        // name.
        assertEquals(Uri.fromParts("package", host.app.getPackageName(), null), asked.getData());
    }

    /**
     * Builds the result the system's permission dialog returns: parallel arrays of permission
     * names and results, here only the notification permission.
     */
    private static Intent answer(int result) {
        return new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.POST_NOTIFICATIONS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
    }
}
