// Stand-in for EA Nimble's application lifecycle contract (com.ea.nimble.IApplicationLifecycle),
// not served here: the activity callbacks a component can register for.
package com.ea.nimble;

import android.app.Activity;
import android.os.Bundle;

public interface IApplicationLifecycle {

    interface ActivityLifecycleCallbacks {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }

    void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks);

    void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks);
}
