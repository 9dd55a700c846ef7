// Stand-in for EA Nimble's application lifecycle component (com.ea.nimble.ApplicationLifecycle),
// not served here. Registered callbacks receive the activity events of the running application.
package com.ea.nimble;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ApplicationLifecycle implements IApplicationLifecycle {

    private static final ApplicationLifecycle component = new ApplicationLifecycle();

    private final Map<ActivityLifecycleCallbacks, Application.ActivityLifecycleCallbacks> registered = new HashMap<>();

    public static IApplicationLifecycle getComponent() {
        return component;
    }

    private static Application application() {
        return (Application) ApplicationEnvironment.getComponent().getApplicationContext();
    }

    @Override
    public synchronized void registerActivityLifecycleCallbacks(final ActivityLifecycleCallbacks callbacks) {
        if (registered.containsKey(callbacks)) {
            return;
        }
        Application.ActivityLifecycleCallbacks forward = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                callbacks.onActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                callbacks.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                callbacks.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                callbacks.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                callbacks.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                callbacks.onActivitySaveInstanceState(activity, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                callbacks.onActivityDestroyed(activity);
            }
        };
        registered.put(callbacks, forward);
        application().registerActivityLifecycleCallbacks(forward);
    }

    @Override
    public synchronized void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        Application.ActivityLifecycleCallbacks forward = registered.remove(callbacks);
        if (forward != null) {
            application().unregisterActivityLifecycleCallbacks(forward);
        }
    }
}
