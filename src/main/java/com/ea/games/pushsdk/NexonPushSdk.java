/*
 * Schedules and cancels local notifications through the NPAccount library on behalf of the generic
 * push contract. initApp reads PushSDK.properties from the app's assets and reports the result to
 * the callback inherited from PushSdkBase, all within the same call. startWork records the
 * activity that every later NPAccount call is given. Remote push is not provided here: the token
 * is empty and the lifecycle hooks do nothing.
 */
package com.ea.games.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

import kr.co.nexon.mdev.android.push.local.NPNotificationData;
import kr.co.nexon.mdev.android.push.local.NPNotificationDataBuilder;
import kr.co.nexon.npaccount.NPAccount;

public class NexonPushSdk extends PushSdkBase {
    private static final String LOG_TAG = NexonPushSdk.class.getSimpleName();

    /**
     * Static, so shared by all instances; holds the packageName property, or null if the file
     * lacks that key.
     */
    private static String packageName = "";

    /**
     * Set only by startWork; the NPAccount calls below pass it, so startWork has to run before any
     * scheduling or cancelling.
     */
    private Activity mActivity;

    @Override
    public String getName() {
        return "NexonPushSdk";
    }

    @Override
    public void initApp(Context context, boolean isDebugMode) {
        loadSDKProperties(context);
    }

    @Override
    public void startWork(Activity mainActivity, Bundle savedInstanceState) {
        mActivity = mainActivity;
    }

    @Override
    public void destory() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public String getPushToken() {
        // No remote token comes from this backend; callers always get an empty string.
        return "";
    }

    @Override
    public void localPushByTime(int notificationID, String message, int year, int month, int day, int hour, int minute, int second) {
        // push type 0: fire at the given date and time
        NPNotificationData notiData = new NPNotificationDataBuilder(notificationID)
                .setMessage(message)
                .setPushType(0)
                .setTime(year, month, day, hour, minute, second)
                .build();
        // Apart from the push type, both scheduling methods build identical data and pass the six
        // time fields through unchanged.
        NPAccount.getInstance(mActivity).dispatchLocalPush(mActivity, notiData);
    }

    @Override
    public void localPushByDuration(int notificationID, String message, int year, int month, int day, int hour, int minute, int second) {
        // push type 1: fire after the given duration
        NPNotificationData notiData = new NPNotificationDataBuilder(notificationID)
                .setMessage(message)
                .setPushType(1)
                .setTime(year, month, day, hour, minute, second)
                .build();
        NPAccount.getInstance(mActivity).dispatchLocalPush(mActivity, notiData);
    }

    @Override
    public void cancelLocalPushByID(int notificationID) {
        NPAccount.getInstance(mActivity).cancelLocalPush(mActivity, notificationID);
    }

    @Override
    public void cancelAllLocalPush() {
        NPAccount.getInstance(mActivity).cancelAllLocalPush(mActivity);
    }

    /**
     * The outcome is reported through mInitCB, so registerPushInitCallback must run before initApp.
     */
    private void loadSDKProperties(Context context) {
        // Any failure opening, reading or parsing the asset lands in the catch and goes to OnError
        // rather than being thrown.
        try {
            Properties properties = new Properties();
            InputStream in = context.getAssets().open("PushSDK.properties");
            try {
                properties.load(in);
            } finally {
                // Closing in finally releases the asset even when load throws.
                in.close();
            }
            packageName = properties.getProperty("packageName");
            mInitCB.OnSucceed(new VoidParam());
        } catch (Exception e) {
            Log.e(LOG_TAG, "load InfoProperties failed, reason: " + Log.getStackTraceString(e));
            mInitCB.OnError("load Info failed.");
        }
    }

}
