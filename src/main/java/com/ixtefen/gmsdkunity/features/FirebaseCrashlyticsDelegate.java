/*
 * Reports a message to Crashlytics as a non-fatal exception by wrapping it in a Throwable.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.sdk.android.analytics.firebase.crashlytics.FirebaseCrashlyticsManager;

public class FirebaseCrashlyticsDelegate {
    public static void recordError(String message) {
        FirebaseCrashlyticsManager.recordException(new Throwable(message));
    }
}
