package com.ixtefen.test.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.features.PushDelegate;
import com.ixtefen.sdk.android.push.LocalNotificationManager;
import com.ixtefen.sdk.android.push.PushHandlerManager;
import com.ixtefen.sdk.android.push.PushManager;
import com.ixtefen.sdk.android.push.model.PushConfig;
import com.ixtefen.test.BridgeTest;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Push tests. A game process keeps PushDelegate (with the local notification manager it made on the
 * game activity of its first call), the receiver that waits for the exact-alarm permission, the
 * local notifications it tracks, the game's message handler and the push platform for its whole
 * life; the tests start the game anew in one JVM, so each start gets what a new process starts with.
 */
public abstract class PushBridgeTest extends BridgeTest {

    @Before
    public void startPushAsNewProcess() throws Exception {
        Field manager = PushDelegate.class.getDeclaredField("localNotificationManager");
        manager.setAccessible(true);
        manager.set(PushDelegate.getInstance(), new LocalNotificationManager(SdkUnity.getGameActivity()));
        Field receiver = Class.forName("com.ixtefen.sdk.android.push.NotificationPermissionResultReceiver")
                .getDeclaredField("receiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        Field pending = LocalNotificationManager.class.getDeclaredField("pendingNotifications");
        pending.setAccessible(true);
        ((Map<?, ?>) pending.get(null)).clear();
        PushHandlerManager.INSTANCE.setPushMessageHandler(null);
        PushManager.setPushConfig(new PushConfig.Builder().build());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class));
    }

    protected ShadowNotificationManager notifications() {
        return shadowOf(host.app.getSystemService(NotificationManager.class));
    }

    protected static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    protected static JsonObject json(String message) {
        return JsonParser.parseString(message).getAsJsonObject();
    }

    /** Waits for Unity's message [method], returns it and takes it off the received list. */
    protected JsonObject unity(String method) {
        JsonObject message = json(host.awaitUnity(method));
        com.unity3d.player.UnityPlayer.clearMessages();
        return message;
    }
}
