// Stand-in for EA Nimble's application environment component (com.ea.nimble.ApplicationEnvironment),
// not served here. It answers with the application of the running process.
package com.ea.nimble;

import android.app.ActivityThread;
import android.content.Context;

public class ApplicationEnvironment {

    private static final ApplicationEnvironment component = new ApplicationEnvironment();

    public static ApplicationEnvironment getComponent() {
        return component;
    }

    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
