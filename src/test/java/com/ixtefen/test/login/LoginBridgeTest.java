package com.ixtefen.test.login;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

/** The login tests' base: Unity's messages read one after another. */
abstract class LoginBridgeTest extends BridgeTest {

    /**
     * Waits for Unity's [method] message (a first web sign-in loads much: a busy machine may take a
     * while), takes the messages so far off the list, and returns it.
     */
    JsonObject next(String method) {
        String json = host.awaitUnity(method, 30_000);
        UnityPlayer.clearMessages();
        return JsonParser.parseString(json).getAsJsonObject();
    }

    JsonObject guest() {
        return JsonParser.parseString(loginAsGuest()).getAsJsonObject();
    }

    /** How many requests the stand-in served for [path]. */
    long served(String path) {
        return host.backend.served().stream().filter(s -> s.endsWith(path)).count();
    }
}
