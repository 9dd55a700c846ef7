// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine's Android player), with
// only the members the bridge uses: the current activity, and UnitySendMessage, which here prints
// each message and records it so that the example and tests can read what Unity would receive.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    private static final List<String[]> MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
        synchronized (MESSAGES) {
            MESSAGES.add(new String[]{gameObject, method, message});
        }
    }

    /** The messages received so far, oldest first, each as {game object, method, message}. */
    public static List<String[]> messages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }

    public static void clearMessages() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
    }
}
