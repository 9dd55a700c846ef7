/*
 * Contract each push backend fulfils. NimblePushSdk loads an implementor by class name, registers
 * the init callback before calling initApp, and calls startWork on activity creation. Once the
 * backend is initialized, it also forwards pause, resume and destory from the activity lifecycle.
 */
package com.ea.games.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public interface PushSdkInterface {

    public PushSdkInterface registerPushInitCallback(SdkCallback<VoidParam> cb);

    public String getName();

    public void initApp(Context context, boolean isDebug);

    public void startWork(Activity mainActivity, Bundle savedInstanceState);

    public void destory();

    public void pause();

    public void resume();

    public String getPushToken();

    public void localPushByTime(int notificationID, String message, int year, int month, int day, int hour, int minute, int second);

    public void localPushByDuration(int notificationID, String message, int year, int month, int day, int hour, int minute, int second);

    public void cancelLocalPushByID(int notificationID);

    public void cancelAllLocalPush();
}
