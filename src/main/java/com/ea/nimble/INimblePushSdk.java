/*
 * Declares the facade that owns one push backend, tracks its initialization state and forwards
 * local-push requests to it.
 */
package com.ea.nimble;

import android.content.Context;

import com.ea.games.pushsdk.PushSdkInterface;

public interface INimblePushSdk {

    /**
     * Pairs an outcome code with a reason; the one-argument constructor sets the reason to an
     * empty string rather than null.
     */
    class Result {
        public enum Code {
            SUCCEED,
            FAILED,
            ERROR,
        }

        private Code code;
        private String reason;

        public Result(Code code) {
            this.code = code;
            this.reason = "";
        }

        public Result(Code code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public Code getCode() {
            return code;
        }

        public void setCode(Code code) {
            this.code = code;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * NimblePushSdk moves NONE to INITING in initApp, INITING to INITED on the success callback,
     * and INITED to DESTROYING when the activity is destroyed.
     */
    public enum State {
        NONE,
        INITING,
        INITED,
        DESTROYING,
        DESTROYED;
    }

    public PushSdkInterface getSdk();

    public String getName();

    public State getState();

    public void initApp(Context context, boolean isDebug);

    public String getPushToken();

    public void localPushByTime(int notificationID, String message, int year, int month, int day, int hour, int minute, int second);

    public void localPushByDuration(int notificationID, String message, int year, int month, int day, int hour, int minute, int second);

    public void cancelLocalPushByID(int notificationID);

    public void cancelAllLocalPush();

}
