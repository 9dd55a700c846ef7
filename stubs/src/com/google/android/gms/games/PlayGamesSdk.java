// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.PlayGamesSdk).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private static volatile boolean initialized;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // The stub only records that initialization happened; the real SDK sets itself up for the
        // app here.
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
