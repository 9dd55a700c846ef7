/*
 * Singleton component that loads the push backend named by the ClassName entry in
 * PushSDK.properties and fronts it. setup builds the backend by reflection, restore and cleanup
 * add and remove this object as an activity lifecycle listener, and initApp registers an init
 * callback before starting the backend. The state in mState gates the pause, resume and destroy
 * hooks, which run only once the backend reports success. The request methods forward whenever a
 * backend exists.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ea.games.pushsdk.PushSdkInterface;
import com.ea.games.pushsdk.SdkCallback;
import com.ea.games.pushsdk.VoidParam;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class NimblePushSdk extends Component implements INimblePushSdk, LogSource, IApplicationLifecycle.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = NimblePushSdk.class.getSimpleName();

    /**
     * Created eagerly when the class loads; getInstance hands out this same object.
     */
    private static NimblePushSdk instance = new NimblePushSdk();

    public static NimblePushSdk getInstance() {
        return instance;
    }

    @Override
    public String getLogSourceTitle() {
        return "NimblePushSdk";
    }

    @Override
    public String getComponentId() {
        return "com.ea.nimble.pushsdk";
    }

    @Override
    protected void setup() {
        // Uses the application context, so the backend can be built without an activity.
        createSdk(ApplicationEnvironment.getComponent().getApplicationContext());
    }

    @Override
    protected void restore() {
        // Lifecycle callbacks reach this object only between restore and cleanup.
        ApplicationLifecycle.getComponent().registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void cleanup() {
        ApplicationLifecycle.getComponent().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Stays null if createSdk failed; every forwarding method then does nothing and getName
     * reports NULLSDK.
     */
    private PushSdkInterface mSdk = null;

    private State mState = State.NONE;

    private Activity mActivity;

    @Override
    public PushSdkInterface getSdk() {
        return mSdk;
    }

    @Override
    public String getName() {
        return mSdk != null ? mSdk.getName() : "NULLSDK";
    }

    @Override
    public INimblePushSdk.State getState() {
        return mState;
    }

    @Override
    public void initApp(Context context, boolean isDebug) {
        if (mState != INimblePushSdk.State.NONE) {
            android.util.Log.w(LOG_TAG, "SDK is already inited.");
            return;
        }
        // Set before the backend starts, so a repeat initApp is refused even while initialization
        // runs. Failure, error or a missing backend leaves the state at INITING, so initApp cannot
        // be retried and the lifecycle hooks stay skipped.
        mState = INimblePushSdk.State.INITING;
        if (getSdk() != null) {
            // Registered before the backend's initApp because NexonPushSdk reports its outcome
            // from inside that call.
            getSdk().registerPushInitCallback(new SdkCallback<VoidParam>() {
                @Override
                public void OnSucceed(VoidParam obj) {
                    mState = INimblePushSdk.State.INITED;
                    android.util.Log.i(LOG_TAG, "init sdk ok, name :" + (mSdk == null ? "" : mSdk.getName()));
                }

                @Override
                public void OnFailed(String msg) {
                    android.util.Log.w(LOG_TAG, "init sdk failed, name :" + (mSdk == null ? "" : mSdk.getName()) + ", msg :" + msg);
                }

                @Override
                public void OnError(String msg) {
                    android.util.Log.e(LOG_TAG, "init sdk error, name :" + (mSdk == null ? "" : mSdk.getName()) + ", msg :" + msg);
                }
            });
            getSdk().initApp(context, isDebug);
        }
    }

    @Override
    public String getPushToken() {
        return getSdk() == null ? "" : getSdk().getPushToken();
    }

    @Override
    public void localPushByTime(int notificationID, String message, int year, int month, int day, int hour, int minute, int second) {
        if (getSdk() != null) {
            getSdk().localPushByTime(notificationID, message, year, month, day, hour, minute, second);
        }
    }

    @Override
    public void localPushByDuration(int notificationID, String message, int year, int month, int day, int hour, int minute, int second) {
        if (getSdk() != null) {
            getSdk().localPushByDuration(notificationID, message, year, month, day, hour, minute, second);
        }
    }

    @Override
    public void cancelLocalPushByID(int notificationID) {
        if (getSdk() != null) {
            getSdk().cancelLocalPushByID(notificationID);
        }
    }

    @Override
    public void cancelAllLocalPush() {
        if (getSdk() != null) {
            getSdk().cancelAllLocalPush();
        }
    }

    /*****************************************************************************
     * implements for ActivityLifecycleCallbacks.
     *****************************************************************************/

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Not gated by state: startWork runs on each activity creation, even before initialization
        // succeeds.
        mActivity = activity;
        if (getSdk() != null) {
            getSdk().startWork(mActivity, savedInstanceState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mState != INimblePushSdk.State.INITED) {
            android.util.Log.w(LOG_TAG, "SDK has not been inited.");
            return;
        }
        if (getSdk() != null) {
            // Leaving INITED makes later pause, resume and destroy callbacks return early.
            mState = INimblePushSdk.State.DESTROYING;
            mSdk.destory();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mState != INimblePushSdk.State.INITED) {
            android.util.Log.w(LOG_TAG, "SDK has not been inited.");
            return;
        }
        if (getSdk() != null) {
            mSdk.pause();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mState != INimblePushSdk.State.INITED) {
            android.util.Log.w(LOG_TAG, "SDK has not been inited.");
            return;
        }
        if (getSdk() != null) {
            mSdk.resume();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /*****************************************************************************
     * implements for create real SDK.
     *****************************************************************************/

    public void createSdk(Context context) {
        // The try-with-resources closes the asset stream; a missing file or parse error is logged
        // and mSdk stays null.
        try (InputStream stream = context.getAssets().open("PushSDK.properties")) {
            Properties properties = new Properties();
            properties.load(stream);
            createSdk(properties);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "create PushSDK failed, reason: " + android.util.Log.getStackTraceString(e));
        }
    }

    public void createSdk(Properties properties) {
        // Only the first successful creation counts; later calls keep the existing backend.
        if (mSdk != null) {
            android.util.Log.i(LOG_TAG, "PushSDK has been created.");
            return;
        }
        try {
            // A missing key gives null, which makes Class.forName throw; the catch logs it and
            // mSdk stays null.
            final String className = properties.getProperty("ClassName");
            // use a singleton accessor when the class declares one, otherwise instantiate it directly
            boolean hasGetInstance = false;
            // Only methods the class itself declares are scanned, and any method named
            // getInstance, whatever its parameters or visibility, sets the flag.
            final Method[] methods = Class.forName(className).getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("getInstance")) hasGetInstance = true;
            }
            Object sdkObj;
            if (hasGetInstance) {
                // This needs a public no-argument getInstance; the null receiver suits a static
                // method. Otherwise the exception is logged and mSdk stays null.
                sdkObj = Class.forName(className).getMethod("getInstance").invoke(null, null);
            } else {
                // Example: ClassName=com.ea.games.pushsdk.NexonPushSdk declares no getInstance, so
                // its implicit public no-argument constructor builds the backend.
                sdkObj = Class.forName(className).newInstance();
            }
            // A class not implementing PushSdkInterface throws ClassCastException here, which the
            // catch below logs.
            mSdk = (PushSdkInterface) sdkObj;
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "create PushSDK failed, reason: " + android.util.Log.getStackTraceString(e));
        }
    }

}
