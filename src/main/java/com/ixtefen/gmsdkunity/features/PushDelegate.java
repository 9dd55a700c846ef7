/*
 * Bridges the game to the SDK's push and local-notification services. Each static entry point does
 * one of three things: it configures PushManager, it queries or drives one shared
 * LocalNotificationManager, or it starts an asynchronous request whose outcome is later posted to
 * the game through SdkUnity.sendToGame under its own MsgType. Request outcomes arrive wrapped in a
 * BaseResult or a subclass of it, holding the unwrapped value on success or the SDK error info on
 * failure. Incoming push messages are forwarded as raw MessageNotification objects instead. The
 * LocalNotificationManager lives in a lazily created singleton, built from whatever the game
 * activity is when the first local-notification method runs.
 */
package com.ixtefen.gmsdkunity.features;

import android.os.Build;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.model.ImageResource;
import com.ixtefen.sdk.android.push.LocalNotificationManager;
import com.ixtefen.sdk.android.push.PushManager;
import com.ixtefen.sdk.android.push.handler.PushMessageHandler;
import com.ixtefen.sdk.android.push.model.MessageNotification;
import com.ixtefen.sdk.android.push.model.PushConfig;

public class PushDelegate {

    /**
     * Final, so the activity passed in when the singleton is built stays bound to this manager for
     * as long as the singleton exists.
     */
    private final LocalNotificationManager localNotificationManager;

    /**
     * Every local-notification method goes through here, so the first of them to run decides when
     * the manager is constructed.
     */
    public static PushDelegate getInstance() {
        return Singleton.INSTANCE;
    }

    private PushDelegate() {
        // SdkUnity.getGameActivity() is read only at this point, and a later change of activity is
        // not seen by the manager.
        localNotificationManager = new LocalNotificationManager(SdkUnity.getGameActivity());
    }

    /**
     * Static and does not touch the singleton, so calling it never creates the
     * LocalNotificationManager. A pushPlatform of 2 selects BEEPOST, and any other value, such as
     * 0, 1 or -1, selects FIREBASE. Both icons are passed as raw byte arrays, each wrapped in an
     * ImageResource with the same leading 0 argument.
     */
    public static void setPushConfig(int pushPlatform, byte[] largeIconData, byte[] smallIconData) {
        PushConfig pushConfig = new PushConfig.Builder()
                .platform(pushPlatform == 2 ? PushConfig.Platform.BEEPOST : PushConfig.Platform.FIREBASE)
                .largeLogo(new ImageResource(0, largeIconData))
                .smallLogo(new ImageResource(0, smallIconData))
                .build();
        PushManager.setPushConfig(pushConfig);
    }

    /**
     * Each received message is sent to the game as the MessageNotification object itself under
     * OnNotificationReceived, not wrapped in a BaseResult.
     */
    public static void setNotificationHandler() {
        PushMessageHandler notificationHandler =
                new PushMessageHandler() {
                    @Override
                    public void onMessageReceived(MessageNotification msg) {
                        SdkUnity.sendToGame(MsgType.OnNotificationReceived, msg);
                    }
                };
        PushManager.setPushMessageHandler(notificationHandler);
    }

    /**
     * timestampInSecond is passed through unchanged, and the three flags become the permission strategy.
     * The outcome arrives later as OnScheduleLocalNotificationCallback, with the unwrapped string
     * in message on success or the error info on failure.
     */
    public static void scheduleNotification(final long timestampInSecond, String title, String message, int notificationId, boolean requestPlainNotificationPermission, boolean requestExactNotificationPermission, boolean fallbackToInexactAlarm) {
        // Only the title, the message and the caller-chosen id are set on the notification.
        MessageNotification notification = new MessageNotification.Builder()
                .setTitle(title)
                .setMessage(message)
                .setNotificationId(notificationId)
                .build();
        // Maps the three booleans one-to-one onto the strategy builder. For example, (true, false,
        // true) turns on the notification-permission request, leaves exact-scheduling permission
        // off and allows the inexact fallback.
        LocalNotificationManager.LocalNotificationStrategy strategy = new LocalNotificationManager.LocalNotificationStrategy.Builder()
                .requestNotificationPermission(requestPlainNotificationPermission)
                .requestExactSchedulingPermission(requestExactNotificationPermission)
                .fallbackToInexactMode(fallbackToInexactAlarm)
                .build();
        getInstance().localNotificationManager.scheduleLocalNotification(
                notification,
                timestampInSecond,
                strategy,
                (result) -> {
                    BaseResult callbackResult = new BaseResult();
                    // Exactly one of message or the error is filled in, so the game can tell
                    // success from failure by which one is set.
                    if (result.isSuccess()) {
                        callbackResult.message = result.unwrap();
                    } else {
                        callbackResult.setMSDKError(result.getErrorInfo());
                    }
                    SdkUnity.sendToGame(MsgType.OnScheduleLocalNotificationCallback, callbackResult);
                }
        );
    }

    public static void cancelAllNotifications() {
        getInstance().localNotificationManager.cancelAllLocalNotifications();
    }

    public static void cancelLocalNotification(int id) {
        getInstance().localNotificationManager.cancelLocalNotification(id);
    }

    /**
     * Uses the same envelope as scheduling and is reported as OnSubscribeTopicCallback;
     * unSubscribeTopic below mirrors it with OnUnSubscribeTopicCallback.
     */
    public static void subscribeTopic(String topic) {
        PushManager.subscribeTopic(topic, (result) -> {
            BaseResult callbackResult = new BaseResult();
            if (result.isSuccess()) {
                callbackResult.message = result.unwrap();
            } else {
                callbackResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnSubscribeTopicCallback, callbackResult);
        });
    }

    public static void unSubscribeTopic(String topic) {
        PushManager.unsubscribeTopic(topic, (result) -> {
            BaseResult callbackResult = new BaseResult();
            if (result.isSuccess()) {
                callbackResult.message = result.unwrap();
            } else {
                callbackResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnUnSubscribeTopicCallback, callbackResult);
        });
    }

    /**
     * Carries the registration token in its own field instead of message. On failure token stays
     * null and only the error is set.
     */
    public static class GetCurrentRegistrationTokenResult extends BaseResult {
        public String token;
    }

    public static void getCurrentRegistrationToken() {
        PushManager.getRegistrationToken((result) -> {
            GetCurrentRegistrationTokenResult callbackResult = new GetCurrentRegistrationTokenResult();
            if (result.isSuccess()) {
                callbackResult.token = result.unwrap();
            } else {
                callbackResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetCurrentRegistrationToken, callbackResult);
        });
    }

    /**
     * These three checks return synchronously from the manager and post nothing to the game,
     * unlike the request methods.
     */
    public static boolean isExactNotificationAllowed() {
        return getInstance().localNotificationManager.isExactNotificationAllowed();
    }

    public static boolean isNotificationPermissionGranted() {
        return getInstance().localNotificationManager.isNotificationPermissionGranted();
    }

    public static boolean isAlarmServiceAvailable() {
        return getInstance().localNotificationManager.isAlarmServiceAvailable();
    }

    /**
     * Reported as OnRequestNotificationPermission, with the same message-or-error envelope.
     */
    public static void requestNotificationPermission() {
        getInstance().localNotificationManager.requestNotificationPermission((result) -> {
            BaseResult callbackResult = new BaseResult();
            if (result.isSuccess()) {
                callbackResult.message = result.unwrap();
            } else {
                callbackResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnRequestNotificationPermission, callbackResult);
        });
    }

    public static void requestExactLocalNotificationPermission() {
        // Below Android 12 (API 31, S) nothing is requested and no
        // OnRequestExactLocalNotificationPermission message is ever sent, so the game must not
        // wait for one there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getInstance().localNotificationManager.requestExactLocalNotificationPermission(new Callback<String>() {
                @Override
                public void onResult(Result<String> result) {
                    BaseResult callbackResult = new BaseResult();
                    if (result.isSuccess()) {
                        callbackResult.message = result.unwrap();
                    } else {
                        callbackResult.setMSDKError(result.getErrorInfo());
                    }
                    SdkUnity.sendToGame(MsgType.OnRequestExactLocalNotificationPermission, callbackResult);
                }
            });
        }
    }

    public static void openSystemSettings() {
        getInstance().localNotificationManager.openSystemSettings();
    }


    /**
     * Holder class. It is not initialized until getInstance reads INSTANCE, and the JVM's
     * class-initialization lock makes concurrent first calls share one instance.
     */
    private static class Singleton {
        private static final PushDelegate INSTANCE = new PushDelegate();
    }
}
