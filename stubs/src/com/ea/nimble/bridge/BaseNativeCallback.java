// Stand-in for EA Nimble's native callback bridge (com.ea.nimble.bridge.BaseNativeCallback), not
// served here. The real class hands each event to the game's native code by callback id; this one
// has no native side, so it logs each event and keeps it, with the ids that were released.
package com.ea.nimble.bridge;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BaseNativeCallback {

    private static final String LOG_TAG = "NimbleNativeCallback";

    /** One event sent to native code: the callback id and its arguments. */
    public static final class NativeEvent {
        public final int id;
        public final List<Object> args;

        NativeEvent(int id, Object[] args) {
            this.id = id;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return id + " " + args;
        }
    }

    private static final List<NativeEvent> events = Collections.synchronizedList(new ArrayList<>());
    private static final List<Integer> finalized = Collections.synchronizedList(new ArrayList<>());

    public static void sendNativeCallback(int id, Object... args) {
        NativeEvent event = new NativeEvent(id, args == null ? new Object[]{null} : args);
        events.add(event);
        Log.i(LOG_TAG, "native callback " + event);
    }

    public static void nativeFinalize(int id) {
        finalized.add(id);
        Log.i(LOG_TAG, "native finalize " + id);
    }

    public static List<NativeEvent> getEvents() {
        return new ArrayList<>(events);
    }

    public static List<Integer> getFinalizedIds() {
        return new ArrayList<>(finalized);
    }
}
